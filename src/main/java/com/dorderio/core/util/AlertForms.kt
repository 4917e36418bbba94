package com.dorderio.core.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Locale

// Alert helpers in the call forms of the design editor's files.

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

// Showing an alert and custom dialogs (AlertCallback's forms).

/** Applies [init] to this alert and shows it. */
fun <D : AlertDialog> AlertCompat<D>.alert(init: AlertCompat<D>.() -> Unit): D? = apply(init).show()

/** A dialog showing [view] under the title [titleRes]. */
fun androidx.fragment.app.Fragment.customDialog(titleRes: Int, view: android.view.View, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    AlertCompat<AlertDialog>(requireContext()).apply {
        title = getString(titleRes)
        customView = view
        init()
    }

/** Tints this button's background with [color]. */
fun android.widget.Button.tint(color: Int) {
    backgroundTintList = android.content.res.ColorStateList.valueOf(color)
}

// The alert and URL forms the project actions use (model/Project.kt).

/** An alert of string resources (Project.deleteProject's dialogs). */
fun createAlert(context: Context, messageRes: Int, titleRes: Int, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    context.alertCompat(messageRes, titleRes, init)

/** This text encoded for a URL (a page id in an image URL). */
fun String.encodeUrl(): String = encodeUrl(this)

// Alerts, names and activity checks of the payment screens.

/** A code-style name as words: "image_vector" -> "image vector". */
fun String.humanize(): String = lowercase(Locale.ROOT).replace('_', ' ').replace('-', ' ')

/** An alert with message and title resources, in this fragment's context. */
fun Fragment.createAlert(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    requireContext().alertCompat(messageRes, titleRes, init)

/** A present activity that is neither finishing nor destroyed. */
@get:JvmName("isActiveOrNull")
val android.app.Activity?.isActive: Boolean get() = this != null && !isFinishing && !isDestroyed

/** Shows the alert when there is one (a screen that is gone builds none). */
@JvmName("showSafelyIfAny")
fun <D : AlertDialog> AlertCompat<D>?.showSafely(): D? = this?.show()
