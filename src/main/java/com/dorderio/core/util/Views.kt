/*
 * Extension functions for views cover inflating layouts, reading and watching text, keyboard
 * actions, field errors, HTML, tints, visibility fades and layout callbacks. Many members are
 * aliases that only forward to one implementation (onImeDone, updateVisibility, onLayoutChange,
 * onLaidOut), so a change in behaviour belongs in that one. Text watchers and layout listeners are
 * added to the view and returned, so callers can remove them. onLayoutChange keeps firing until
 * its lifecycle owner is destroyed, while onLaidOut fires once.
 */
package com.dorderio.core.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

// --- inflating ---

fun Context.inflate(resId: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): View =
    LayoutInflater.from(this).inflate(resId, parent, attachToRoot)

/**
 * The cast is unchecked, so a wrong T fails with a ClassCastException where the caller uses the
 * result. With attachToRoot true, LayoutInflater returns this parent rather than the inflated
 * root, so T must then fit the parent.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> ViewGroup.inflate(resId: Int, attachToRoot: Boolean = false): T =
    LayoutInflater.from(context).inflate(resId, this, attachToRoot) as T

/**
 * With attachToRoot true, the returned view is this parent, not the new child.
 */
fun ViewGroup.inflateChild(resId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(resId, this, attachToRoot)

// --- text ---

/** The text of this view as a String ("" when empty). */
fun TextView.textString(): String = text?.toString().orEmpty()
val TextView.textString: String get() = text?.toString().orEmpty()
val TextView.textOf: String get() = textString()
/**
 * Trimmed, so text of only spaces gives "".
 */
fun TextView.enteredText(): String = textString().trim()
/**
 * Both null and "" give null, but whitespace such as " " is returned as it is.
 */
fun TextView.getTextOrNull(): String? = text?.toString()?.takeIf { it.isNotEmpty() }

fun TextView.setTextRes(resId: Int) = setText(resId)
fun TextView.setTextFromRes(resId: Int) = setText(resId)
/**
 * Null or "" sets GONE, so the view takes no space; any other text makes it VISIBLE.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/** Calls [listener] with (text, start, before, count) on every change. */
fun TextView.onTextChanged(listener: (CharSequence, Int, Int, Int) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    // A null text reaches the listener as "", so the listener never sees null.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s ?: "", start, before, count)
    override fun afterTextChanged(s: Editable?) {}
}.also { addTextChangedListener(it) }

fun TextView.onTextChange(listener: (CharSequence, Int, Int, Int) -> Unit) = onTextChanged(listener)

fun TextView.afterTextChanged(listener: (Editable) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) = listener(s)
}.also { addTextChangedListener(it) }

/** Runs [action] when the keyboard's done/go/send/enter is pressed in this field. */
fun TextView.onImeDone(action: () -> Unit) = setOnEditorActionListener { _, actionId, event ->
    val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
    // Enter counts only on ACTION_DOWN, so its key-up does not run action a second time. Returning
    // true consumes the event, and false leaves other actions to the default handling.
    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND ||
        actionId == EditorInfo.IME_ACTION_SEARCH || enter) { action(); true } else false
}
fun TextView.onDone(action: () -> Unit) = onImeDone(action)
fun TextView.onEditorAction(action: () -> Unit) = onImeDone(action)
fun TextView.onImeAction(action: () -> Unit) = onImeDone(action)
fun TextView.enterToSubmit(action: () -> Unit) = onImeDone(action)
fun TextView.setOnEditorAction(action: () -> Unit) = onImeDone(action)
/**
 * Null removes the editor-action listener, including one set earlier through onImeDone.
 */
fun TextView.setOnDone(action: (() -> Unit)?) = if (action == null) setOnEditorActionListener(null) else onImeDone(action)

/** Shows [resId] as this field's error (focusing it), or a toast for views without errors. */
fun View.showError(resId: Int) {
    // Any TextView, EditText included, shows the message as its error and takes focus so the error
    // can be seen. Other views fall back to context.toast.
    if (this is TextView) {
        error = context.getString(resId)
        requestFocus()
    } else context.toast(resId)
}
fun TextView.showErrorMessage(message: CharSequence?) {
    error = message
    requestFocus()
}
fun TextView.clearError() { error = null }

fun View.showKeyboard() {
    // The view is focused before showSoftInput, which acts on the focused view. If the service is
    // missing, the keyboard step is skipped.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.setEditable(editable: Boolean) {
    // All three flags change together, so a disabled view cannot be focused by touch or keys
    // either, and true turns all three back on.
    isEnabled = editable
    isFocusable = editable
    isFocusableInTouchMode = editable
}
@JvmName("setEditableOf") fun setEditable(view: View, editable: Boolean) = view.setEditable(editable)
fun toggleFocusable(view: View, focusable: Boolean) = view.setEditable(focusable)

// --- html ---

fun String.fromHtml(): Spanned? = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
/**
 * A null html gives null.
 */
@JvmName("fromHtmlOf") fun fromHtml(html: String?): Spanned? = html?.fromHtml()
fun String.toHtml(): Spanned = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)

// --- images and colours ---

/** Tints this image with [color] (0 removes the tint). */
fun ImageView.tint(color: Int) {
    // Color 0 (transparent black) clears the tint instead of applying it, so a fully transparent
    // tint cannot be set here.
    imageTintList = if (color == 0) null else ColorStateList.valueOf(color)
}
@JvmName("tintOf") fun tint(view: ImageView, color: Int) = view.tint(color)

fun ImageView.setImage(resId: Int) = setImageResource(resId)
@JvmName("setImageOf") fun setImage(view: ImageView, resId: Int) = view.setImageResource(resId)

fun View.setBackgroundTint(color: Int) {
    // Unlike tint, color 0 is applied as a tint here too.
    backgroundTintList = ColorStateList.valueOf(color)
}

/** [color] with its alpha replaced by [alpha] (0..255). */
fun withAlpha(color: Int, alpha: Int): Int = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
/**
 * The receiver is the color, e.g. 0xFF112233.toInt().withAlpha(0x80) gives 0x80112233.
 */
@JvmName("withAlphaOf") fun Int.withAlpha(alpha: Int): Int = withAlpha(this, alpha)

fun View.contentDescription(resId: Int) {
    contentDescription = context.getString(resId)
}
fun View.setTooltip(resId: Int) {
    tooltipText = context.getString(resId)
}

// --- visibility ---

fun View.updateVisibility(visibility: Int) {
    // The value is assigned only when it differs, so repeated calls with the same value do
    // nothing.
    if (this.visibility != visibility) this.visibility = visibility
}
fun View.applyVisibility(visibility: Int) = updateVisibility(visibility)
fun View.changeVisibility(visibility: Int) = updateVisibility(visibility)

/** Fades this view in or out, ending in [visibility]. */
fun View.animateVisibility(visibility: Int) {
    // Cancelling stops a fade still running from an earlier call. The visibility and alpha set
    // after it come later, so they take effect.
    animate().cancel()
    if (visibility == View.VISIBLE) {
        // Only a hidden view starts from transparent. A visible one fades up from its current
        // alpha, such as a half-finished fade-out.
        if (this.visibility != View.VISIBLE) alpha = 0f
        this.visibility = View.VISIBLE
        // The null listener drops the fade-out listener, which the view's animator keeps across
        // animations and would otherwise hide the view when this fade-in ends.
        animate().alpha(1f).setListener(null).start()
    } else animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Alpha is reset to 1 after hiding, so a later plain visibility change shows the view
            // opaque.
            this@animateVisibility.visibility = visibility
            alpha = 1f
        }
    }).start()
}

/**
 * Only the bottom changes; the left and right paddings are kept as they are, not start and end.
 */
fun View.setPaddingBottom(bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)
@JvmName("setPaddingBottomOf") fun setPaddingBottom(view: View, bottom: Int) = view.setPaddingBottom(bottom)

// --- layout ---

/**
 * Runs [action] after each layout of this view for which [condition] holds, while [scope] (if
 * any) is not destroyed.
 */
fun <T : View> T.onLayoutChange(scope: LifecycleOwner? = null, condition: T.() -> Boolean = { true }, action: (T) -> Unit): View.OnLayoutChangeListener {
    val listener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
            // The scope is checked only when a layout happens, so after destruction the listener
            // stays attached until the next layout removes it.
            if (scope != null && scope.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                removeOnLayoutChangeListener(this)
                return
            }
            if (condition()) action(this@onLayoutChange)
        }
    }
    addOnLayoutChangeListener(listener)
    // An already laid-out view may get no further layout, so action is posted once. The post
    // checks the scope again but not condition. If a layout comes before the post runs, action can
    // run twice.
    if (isLaidOut && condition()) post { if (scope == null || scope.lifecycle.currentState != Lifecycle.State.DESTROYED) action(this) }
    return listener
}

fun <T : View> onLayoutChange(view: T, condition: T.() -> Boolean = { true }, action: (T) -> Unit) = view.onLayoutChange(null, condition, action)
fun <T : View> T.onLayoutChanged(scope: LifecycleOwner? = null, action: (T) -> Unit) = onLayoutChange(scope, { true }, action)
@JvmName("onLayoutChangedOf") fun <T : View> onLayoutChanged(view: T, scope: LifecycleOwner? = null, action: (T) -> Unit) = view.onLayoutChange(scope, { true }, action)
/**
 * The view is passed both as receiver and as argument of action.
 */
fun <T : View> T.layoutChanges(scope: LifecycleOwner? = null, action: T.(T) -> Unit) = onLayoutChange(scope, { true }) { it.action(it) }

/** Runs [action] once, after this view's next layout (at once when it is already laid out). */
fun <T : View> T.onLaidOut(action: (T) -> Unit) {
    // A laid-out view of width 0 still waits for a layout. The listener removes itself before
    // calling action, so action runs once even if it causes another layout.
    if (isLaidOut && width > 0) action(this)
    else addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
            removeOnLayoutChangeListener(this)
            action(this@onLaidOut)
        }
    })
}
@JvmName("onLaidOutOf") fun <T : View> onLaidOut(view: T, action: (T) -> Unit) = view.onLaidOut(action)
