package com.dorderio.core.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

// Alert helpers in the call forms of the design editor's files (issue 13).

/** An alert whose buttons are set by [builder] (passed by name: a class rather than a trailing lambda). */
fun Context.alert(messageRes: Int, titleRes: Int, builder: (AlertBuilder) -> Unit, cancelable: Boolean = true): AlertBuilder =
    alertCompat(messageRes, titleRes) { isCancelable = cancelable; builder(this) }

fun <D : AlertDialog> AlertCompat<D>.positiveButton(textRes: Int, action: (DialogInterface) -> Unit) = positiveButton(textRes, handler = action)
fun <D : AlertDialog> AlertCompat<D>.negativeButton(textRes: Int, action: (DialogInterface) -> Unit) = negativeButton(textRes, handler = action)

/**
 * Shows the alert and gives its buttons (positive, negative, neutral in that order) the test keys
 * [buttonKeys]; the dialog once shown, else null.
 */
fun <D : AlertDialog> AlertCompat<D>.showWithResult(vararg buttonKeys: String): D? = show()?.also { dialog ->
    val buttons = intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
    buttonKeys.forEachIndexed { i, key -> if (i < buttons.size) dialog.getButton(buttons[i])?.contentDescription = key }
}

/** A file's content as text (a stored design). */
fun java.io.FileInputStream.readFully(): String = use { it.readBytes().decodeToString() }
