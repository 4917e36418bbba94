package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.graphics.Outline
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import com.dorderio.app.Dorderio
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.lang.ref.WeakReference

/*
 * View helpers of the launcher (LandingActivity): delayed steps, first layout, insets, the
 * header image and the e-mail field.
 */

/** Runs [block] on the main thread after [millis] ms. */
fun delay(millis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, millis)
}

/** Runs [action] on [view] once, when it is first laid out with a size. */
fun <T : View> onFirstLayout(view: T?, action: T.() -> Unit) {
    view ?: return
    if (view.isLaidOut && view.height > 0) {
        view.action()
        return
    }
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (view.height <= 0) return
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            view.action()
        }
    })
}

/** Inflates [layoutRes] without a parent. */
fun inflateLayout(context: Context, layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, null)

/** The display's size in px. */
fun Context.displaySize(): Point = resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

/** Pads [view] at the top by the status bar's height (edge-to-edge layouts). */
fun padTopInset(view: View) {
    view.setOnApplyWindowInsetsListener { v, insets ->
        @Suppress("DEPRECATION") v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
        insets
    }
}

/** Pads [view] at the bottom by the navigation bar's height; [keepPadding] adds it to the view's own padding. */
fun padBottomInset(view: View, keepPadding: Boolean) {
    val own = view.paddingBottom
    view.setOnApplyWindowInsetsListener { v, insets ->
        @Suppress("DEPRECATION") val bottom = insets.systemWindowInsetBottom
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, if (keepPadding) own + bottom else bottom)
        insets
    }
}

/** A request for the drawable [resId], loaded as soon as possible. */
fun loadAsap(resId: Int): RequestCreator = Picasso.get().load(resId)

/** Loads into [target], then calls [onLoaded] with [owner] if it is still there (held weakly). */
fun <A : Any> RequestCreator.into(target: ImageView?, owner: A, onLoaded: (A) -> Unit) {
    target ?: return
    val ref = WeakReference(owner)
    into(target, object : Callback {
        override fun onSuccess() { ref.get()?.let(onLoaded) }
        override fun onError(e: Exception) {}
    })
}

/** Shows the company's logo (Dorderio.company "logo") in [view], [size] px wide; without one the view keeps its image. */
fun setCompanyLogo(view: ImageView, circle: Boolean, size: Int, placeholder: Int, alpha: Int) {
    val logo = Dorderio.company?.optString("logo")?.takeIf { it.isNotEmpty() } ?: return
    val request = Picasso.get().load(logo).resize(size, 0)
    if (placeholder != 0) request.placeholder(placeholder)
    if (circle) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) { outline.setOval(0, 0, v.width, v.height) }
        }
        view.clipToOutline = true
    }
    request.into(view)
}

/** Offers [email] as the field's completion; choosing it calls [onAccepted]. */
fun EditText.addAutoFill(email: String, onAccepted: () -> Unit) {
    if (this is AutoCompleteTextView) {
        setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, listOf(email)))
        setOnItemClickListener { _, _, _, _ -> onAccepted() }
    } else {
        setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        hint = email
        setOnFocusChangeListener { _, focused ->
            if (focused && text.isEmpty()) {
                setText(email)
                setSelection(email.length)
                onAccepted()
            }
        }
    }
}

/** Runs [action] when the keyboard's Done (or Go, Send) action is pressed in this field. */
fun EditText.onActionDone(action: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND).also { if (it) action() }
    }
}

/** An alert with [message] (and [title]) in this context, built by [init]. */
@JvmName("createAlertFrom")
fun Context.createAlert(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<androidx.appcompat.app.AlertDialog>.() -> Unit = {}) =
    alertCompat(message, title, init)

