package com.dorderio.app.model

/** How a print order is shipped */
enum class ShippingMethod { STANDARD, EXPRESS }
