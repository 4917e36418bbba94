package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.AlertCompat
import com.dorderio.core.util.setTestKeys
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/* The call forms the support and feedback code of this package uses. */

/** A dialog built from string resources. */
fun Context.alertBuilder(messageRes: Int, titleRes: Int, init: AlertCompat<AlertDialog>.() -> Unit): AlertCompat<AlertDialog> =
    AlertCompat<AlertDialog>(this).apply {
        message = getString(messageRes)
        title = getString(titleRes)
        init()
    }

/** Shows the dialog (when the activity still can) and names its buttons for UI tests. */
fun <D : AlertDialog> AlertCompat<D>.showSafely(positiveButtonKey: String? = null, neutralButtonKey: String? = null): D? =
    setTestKeys(show(), positiveButtonKey, neutral = neutralButtonKey)

/** Parses JSON text into [type] (null for no text or bad JSON). */
fun <T> fromJson(json: String?, type: TypeToken<T>): T? =
    json?.let { runCatching { Gson().fromJson<T>(it, type.type) }.getOrNull() }

val Activity.toolbarActivity: ToolbarActivity? get() = this as? ToolbarActivity

fun View.focus() {
    requestFocus()
}

fun TextView.showErrorText(message: CharSequence?) {
    error = message
}

val DialogScreen.key: String get() = name

/** Shows a dialog screen's fragment. */
fun Fragment.show(manager: FragmentManager, tag: String) {
    (this as? DialogFragment)?.show(manager, tag)
}

/** Shows a dialog with [message] whose buttons [callback] sets up. */
fun Context.alertCompat(message: CharSequence?, callback: (AlertCompat<out AlertDialog>) -> Unit): AlertDialog? =
    AlertCompat<AlertDialog>(this).apply {
        this.message = message
        callback(this)
    }.show()

/** Builds (without showing) a dialog whose buttons [callback] sets up. */
fun Context.createAlert(message: CharSequence?, title: CharSequence?, callback: (AlertCompat<out AlertDialog>) -> Unit): AlertDialog =
    AlertCompat<AlertDialog>(this).apply {
        this.message = message
        this.title = title
        callback(this)
    }.build()

/** Makes the dialog a plain alert: [init] adds to it, and it gets an OK button. */
fun AlertCompat<out AlertDialog>.alert(init: AlertCompat<out AlertDialog>.() -> Unit) {
    init()
    okButton()
}

/** Shows the dialog, if there is one. */
fun <D : android.app.Dialog> D?.showDialog(): D? = this?.also { it.show() }
