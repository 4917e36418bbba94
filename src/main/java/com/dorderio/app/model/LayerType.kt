package com.dorderio.app.model

/** Which layers the layer list shows */
enum class LayerType { ALL, SELECTABLE }
