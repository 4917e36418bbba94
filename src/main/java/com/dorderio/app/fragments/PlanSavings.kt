package com.dorderio.app.fragments

import com.dorderio.app.utilities.Iab

/** Percent saved by [price] against [full]; nothing is saved while the price is unknown. */
fun Iab.Companion.savingsPercent(price: Double?, full: Double): Int = if (price == null) 0 else Iab.savingsPercent(price, full)
