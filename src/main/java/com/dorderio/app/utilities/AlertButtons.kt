package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.util.AlertCompat

/** The button setters the purchase dialogs use, by their AlertDialog.Builder names. */
fun AlertCompat<*>.setPositiveButton(textRes: Int, handler: (DialogInterface) -> Unit) = positiveButton(textRes, handler)

fun AlertCompat<*>.setNegativeButton(textRes: Int, handler: (DialogInterface) -> Unit) = negativeButton(textRes, handler)

/** An "ignore" (cancel) button whose handler takes only the dialog. */
fun AlertCompat<*>.setIgnoreButton(handler: (DialogInterface) -> Unit) = neutralPressed(ctx.getString(android.R.string.cancel), handler)

/** A neutral button with a text of its own (not a resource). */
fun AlertCompat<*>.neutralButton(text: CharSequence, handler: (DialogInterface) -> Unit) = neutralPressed(text, handler)
