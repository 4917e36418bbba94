@file:JvmName("UiHelpers")

package com.dorderio.core.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [action] on the main thread after [delayMillis]. */
fun runDelayed(delayMillis: Long, action: () -> Unit) {
    mainHandler.postDelayed(action, delayMillis)
}
fun runDelayed(delayMillis: Int, action: () -> Unit) = runDelayed(delayMillis.toLong(), action)
fun runDelayed(delayMillis: Long, action: Runnable) { mainHandler.postDelayed(action, delayMillis) }
fun runDelayed(delayMillis: Int, action: Runnable) { mainHandler.postDelayed(action, delayMillis.toLong()) }
fun postDelayed(delayMillis: Long = 0L, action: () -> Unit) = runDelayed(delayMillis, action)
fun postDelayed(delayMillis: Int, action: () -> Unit) = runDelayed(delayMillis.toLong(), action)
fun uiDelay(delayMillis: Long, action: () -> Unit) = runDelayed(delayMillis, action)
fun uiPost(delayMillis: Long, action: () -> Unit) = runDelayed(delayMillis, action)
fun uiPost(delayMillis: Long, action: Runnable) = runDelayed(delayMillis, action)
fun runDelayedOnUi(delayMillis: Long = 0L, action: () -> Unit) = runDelayed(delayMillis, action)
fun ui(delay: Long = 0L, action: () -> Unit) = runDelayed(delay, action)

/** Runs [action] on the main thread: at once when already there, else posted. */
fun onUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
}
fun runOnMainThread(action: () -> Unit) = onUiThread(action)

/** Runs [action] on the main thread after the current message. */
fun runLater(action: () -> Unit) {
    mainHandler.post(action)
}

// --- keyboard ---

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}
fun Activity.hideKeyboard() {
    (currentFocus ?: window?.decorView)?.hideKeyboard()
}
fun hideKeyboard(fragment: Fragment) {
    (fragment.activity?.currentFocus ?: fragment.view)?.hideKeyboard()
}

// --- animation ---

/** Fades this view in over [duration] ms, then runs [then]. */
fun View.fadeIn(duration: Long = 300L, then: () -> Unit = {}) {
    if (visibility != View.VISIBLE) { alpha = 0f; visibility = View.VISIBLE }
    animate().alpha(1f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = then()
    }).start()
}
fun View.fadeIn(duration: Int, then: () -> Unit = {}) = fadeIn(duration.toLong(), then)
fun fadeIn(view: View) = view.fadeIn()

/** Fades this view out over [duration] ms, hides it, then runs [then]. */
fun View.fadeOut(duration: Long = 300L, then: () -> Unit = {}) {
    animate().alpha(0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            visibility = View.GONE
            alpha = 1f
            then()
        }
    }).start()
}
fun View.fadeOut(duration: Int, then: () -> Unit = {}) = fadeOut(duration.toLong(), then)

fun View.show() { visibility = View.VISIBLE }

/** Runs [action] once, after this view's next layout. */
fun View.onNextLayout(action: (View) -> Unit) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
            v.removeOnLayoutChangeListener(this)
            action(v)
        }
    })
}

// --- window insets ---

/** Calls [listener] with this view's window insets whenever they are applied. */
fun <T : View> T.setOnApplyWindowInsets(listener: T.(WindowInsets) -> Unit) {
    setOnApplyWindowInsetsListener { v, insets ->
        @Suppress("UNCHECKED_CAST")
        (v as T).listener(insets)
        insets
    }
    requestApplyInsets()
}

/** Pads this view by the system bars' insets (keeping its own padding). */
fun View.applyInsets() {
    val left = paddingLeft; val top = paddingTop; val right = paddingRight; val bottom = paddingBottom
    setOnApplyWindowInsets { insets ->
        @Suppress("DEPRECATION")
        setPadding(left + insets.systemWindowInsetLeft, top, right + insets.systemWindowInsetRight, bottom + insets.systemWindowInsetBottom)
    }
}
@JvmName("applyInsetsTo") fun applyInsets(view: View) = view.applyInsets()

// --- fragments ---

/** Pops every entry off this back stack. */
fun FragmentManager.clearBackStack() {
    if (backStackEntryCount > 0)
        popBackStack(getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}
fun clearBackStack(fragmentManager: FragmentManager, name: String?) = fragmentManager.clearBackStack()
fun FragmentManager.popToRoot() = clearBackStack()
