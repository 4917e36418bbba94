package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.util.AlertCompat

/** The button setters the purchase dialogs use, by their AlertDialog.Builder names. */
fun AlertCompat<*>.setPositiveButton(textRes: Int, handler: (DialogInterface) -> Unit) = positiveButton(textRes, handler)

fun AlertCompat<*>.setNegativeButton(textRes: Int, handler: (DialogInterface) -> Unit) = negativeButton(textRes, handler)
