/*
 * Wraps an AppCompat AlertDialog.Builder in a small DSL and adds many alias entry points for
 * Kotlin and Java callers. Every property setter and button method writes straight through to the
 * one builder the instance holds. Calls made inside an init block therefore land in the builder in
 * call order, and a later call for the same button replaces the earlier one. build() creates a
 * dialog from that builder. show() builds a fresh dialog on each call and hands it to the Dialog
 * extension showSafely, which skips showing when the hosting activity is finishing or destroyed.
 */
@file:JvmName("AlertDialogs")

package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * Builds an AppCompat AlertDialog in the style `alertCompat(message, title) { positiveButton(...) {} }`.
 * [build] creates the dialog, [show] shows it; buttons run their handler with the dialog.
 */
open class AlertCompat<D : AlertDialog>(val ctx: Context) {
    /**
     * The dialog's real state lives here; the backing fields below only mirror what was last sent
     * to it.
     */
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence? = null
        set(value) { field = value; builder.setTitle(value) }
    var message: CharSequence? = null
        set(value) { field = value; builder.setMessage(value) }
    var isCancelable: Boolean = true
        set(value) { field = value; builder.setCancelable(value) }
    var customView: View? = null
        set(value) { field = value; builder.setView(value) }

    fun setView(view: View) { customView = view }
    @JvmName("setCustomViewTo") fun setCustomView(view: View) = setView(view)

    /**
     * The builder's click listener gets the dialog and the button index, but only the dialog
     * reaches handler. The default handler does nothing, so the button just closes the dialog as
     * AlertDialog buttons normally do.
     */
    fun positiveButton(text: CharSequence, handler: (DialogInterface) -> Unit = {}) {
        builder.setPositiveButton(text) { d, _ -> handler(d) }
    }
    fun positiveButton(textRes: Int, handler: (DialogInterface) -> Unit = {}) = positiveButton(ctx.getString(textRes), handler)
    fun negativeButton(text: CharSequence, handler: (DialogInterface) -> Unit = {}) {
        builder.setNegativeButton(text) { d, _ -> handler(d) }
    }
    fun negativeButton(textRes: Int, handler: (DialogInterface) -> Unit = {}) = negativeButton(ctx.getString(textRes), handler)
    fun neutralPressed(text: CharSequence, handler: (DialogInterface) -> Unit = {}) {
        builder.setNeutralButton(text) { d, _ -> handler(d) }
    }
    fun neutralPressed(textRes: Int, handler: (DialogInterface) -> Unit = {}) = neutralPressed(ctx.getString(textRes), handler)
    /**
     * Same as neutralPressed with a resource id; positive, negative and neutral below are further
     * short forms.
     */
    fun neutralButton(textRes: Int, handler: (DialogInterface) -> Unit = {}) = neutralPressed(ctx.getString(textRes), handler)
    fun positive(textRes: Int, handler: (DialogInterface) -> Unit = {}) = positiveButton(textRes, handler)
    fun negative(textRes: Int, handler: (DialogInterface) -> Unit = {}) = negativeButton(textRes, handler)
    fun neutral(textRes: Int, handler: (DialogInterface) -> Unit = {}) = neutralButton(textRes, handler)
    /**
     * Unlike the handler forms, these pass the button index (which) through to listener as well.
     */
    fun setPositiveButton(textRes: Int, listener: (DialogInterface, Int) -> Unit) { builder.setPositiveButton(textRes) { d, w -> listener(d, w) } }
    fun setNegativeButton(textRes: Int, listener: (DialogInterface, Int) -> Unit) { builder.setNegativeButton(textRes) { d, w -> listener(d, w) } }
    fun setNeutralButton(textRes: Int, listener: (DialogInterface, Int) -> Unit) { builder.setNeutralButton(textRes) { d, w -> listener(d, w) } }
    /** A button that closes the alert and lets the user go on ([listener] is told). */
    fun setIgnoreButton(listener: (DialogInterface, Int) -> Unit) = setNeutralButton(android.R.string.cancel, listener)
    /** The layout [resId] inflated for this alert's content. */
    fun inflate(resId: Int): View = android.view.LayoutInflater.from(ctx).inflate(resId, null, false)
    fun okButton(handler: (DialogInterface) -> Unit = {}) = positiveButton(android.R.string.ok, handler)
    fun cancelButton(handler: (DialogInterface) -> Unit = {}) = negativeButton(android.R.string.cancel, handler)
    /**
     * Runs when the dialog is cancelled, such as by the back key while isCancelable, not when a
     * button closes it.
     */
    fun onCancelled(handler: (DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    /**
     * The builder always creates a plain AlertDialog, so the cast holds only when D is AlertDialog
     * itself, as it is for every factory in this file.
     */
    @Suppress("UNCHECKED_CAST")
    fun build(): D = builder.create() as D

    /** Builds and shows the dialog (null when the activity is going away). */
    fun show(): D? = build().showSafely()
}

/**
 * Title is set only when non-null, message is always passed on with null included, and init runs
 * last so it can override either or add buttons.
 */
fun Context.alertCompat(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}): AlertCompat<AlertDialog> =
    AlertCompat<AlertDialog>(this).apply {
        if (title != null) this.title = title
        this.message = message
        init()
    }

/**
 * A null titleRes leaves the dialog untitled; both ids are resolved here with getString.
 */
fun Context.alertCompat(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    alertCompat(getString(messageRes), titleRes?.let { getString(it) }, init)

fun Context.alert(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(message, title, init)
fun Context.alert(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(messageRes, titleRes, init)
fun Fragment.alert(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = requireContext().alertCompat(message, title, init)
fun Fragment.alert(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = requireContext().alertCompat(messageRes, titleRes, init)
fun Fragment.alertCompat(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = requireContext().alertCompat(message, title, init)
fun Fragment.alertCompat(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = requireContext().alertCompat(messageRes, titleRes, init)
@JvmName("alertIn") fun alert(context: Context, message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = context.alertCompat(message, title, init)
fun createAlert(context: Context, message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = context.alertCompat(message, title, init)
/**
 * These builders set neither message nor title; everything comes from init.
 */
fun alertBuilder(context: Context, init: AlertCompat<AlertDialog>.() -> Unit = {}) = AlertCompat<AlertDialog>(context).apply(init)
fun Context.customAlert(init: AlertCompat<AlertDialog>.() -> Unit) = AlertCompat<AlertDialog>(this).apply(init)
@JvmName("customAlertIn") fun customAlert(context: Context, init: AlertCompat<AlertDialog>.() -> Unit) = AlertCompat<AlertDialog>(context).apply(init)

/** Shows the built dialog; null when its activity is finishing. */
fun <D : AlertDialog> AlertCompat<D>?.showDialog(): D? = this?.show()
/**
 * Plain aliases of show(); each call builds and tries to show a new dialog.
 */
fun <D : AlertDialog> AlertCompat<D>.display(): D? = show()
fun <D : AlertDialog> AlertCompat<D>.showSafely(): D? = show()
fun <D : AlertDialog> showAlert(alert: AlertCompat<D>): D? = alert.show()
@JvmName("showAlertOf") fun <D : AlertDialog> AlertCompat<D>.showAlert(): D? = show()

/** Shows this dialog unless its activity is finishing or gone; returns it when shown. */
fun <D : Dialog> D.showSafely(): D? {
    // Unwraps ContextWrapper layers to the Activity; when no Activity is found, the dialog is
    // still shown.
    val activity = context.activityOf
    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return null
    // A RuntimeException from show(), such as a window token that is no longer valid, is logged
    // and turns into null.
    return try { show(); this } catch (e: RuntimeException) { Logger.warn(e); null }
}
@JvmName("showSafelyOf") fun <D : Dialog> showSafely(dialog: D): D? = dialog.showSafely()

/** Dismisses this dialog if it is showing, ignoring a window that is already gone. */
fun DialogInterface.dismissSafely() {
    try {
        // A DialogInterface that is not a Dialog has no isShowing, so it is always dismissed; a
        // Dialog is dismissed only while it is showing.
        if (this !is Dialog || isShowing) dismiss()
    } catch (e: RuntimeException) { Logger.warn(e) }
}
