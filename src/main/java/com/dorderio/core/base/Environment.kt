@file:JvmName("EnvironmentKt")

package com.dorderio.core.base

/** Java names of the dp conversions. */
@JvmName("dpToPx")
fun dpToPxJava(dp: Int): Int = dpToPx(dp)

@JvmName("dpToPxFloat")
fun dpToPxFloat(dp: Int): Float = dpToPx(dp.toFloat())
