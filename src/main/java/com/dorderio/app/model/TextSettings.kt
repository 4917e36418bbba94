package com.dorderio.app.model

import brandkit.FontStyle

/** How a brand-kit text is set: its font style and size (points) */
data class TextSettings(val fontStyle: FontStyle, val fontSize: Float)
