@file:JvmName("Toasts")

package com.dorderio.core.util

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

private var lastToast: Toast? = null

/** Shows [text] as a short toast; [unique] replaces a toast that is still showing. */
fun Context.toast(text: CharSequence?, unique: Boolean = false): Toast? {
    if (text == null) return null
    if (unique) lastToast?.cancel()
    return Toast.makeText(applicationContext ?: this, text, Toast.LENGTH_SHORT).also { it.show(); lastToast = it }
}

fun Context.toast(resId: Int, unique: Boolean = false): Toast? = toast(getString(resId), unique)
fun Fragment.toast(text: CharSequence?, unique: Boolean = false): Toast? = context?.toast(text, unique)
fun Fragment.toast(resId: Int, unique: Boolean = false): Toast? = context?.toast(resId, unique)

fun toast(context: Context?, text: CharSequence?) { context?.toast(text) }
fun toast(context: Context?, resId: Int) { context?.toast(resId) }
fun toast(fragment: Fragment?, text: CharSequence?) { fragment?.toast(text) }
fun toast(fragment: Fragment?, resId: Int) { fragment?.toast(resId) }

fun Context.toastResource(resId: Int): Toast? = toast(resId)
fun Fragment.toastResource(resId: Int): Toast? = toast(resId)
@JvmName("toastResourceIn") fun toastResource(context: Context?, resId: Int): Toast? = context?.toast(resId)
fun Context.toastText(text: CharSequence?): Toast? = toast(text)
fun Fragment.toastText(text: CharSequence?): Toast? = toast(text)
@JvmName("toastTextIn") fun toastText(context: Context?, text: CharSequence?): Toast? = context?.toast(text)
fun Context.toastMessage(text: CharSequence?): Toast? = toast(text)
fun Fragment.toastMessage(text: CharSequence?): Toast? = toast(text)
fun Context.showToast(resId: Int, color: Int? = null): Toast? = toast(resId)

/** A toast about this view (e.g. an unfilled field). */
fun View.toastAt(resId: Int): Toast? = context.toast(resId)
fun View.toastOn(resId: Int): Toast? = context.toast(resId)

/** A long press on this view shows [resId] as a toast (a tooltip). */
fun View.toastOnLongClick(resId: Int) = setOnLongClickListener { it.context.toast(resId); true }
fun View.toasterResource(resId: Int) = toastOnLongClick(resId)
fun View.toasterCustom(text: CharSequence) = setOnLongClickListener { it.context.toast(text); true }
