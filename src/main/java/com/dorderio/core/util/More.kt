package com.dorderio.core.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import com.dorderio.core.activity.ToolbarActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- coroutines ---

/** Launches [block] in this scope; a failure is logged, not thrown. */
fun CoroutineScope.launchSafe(block: suspend CoroutineScope.() -> Unit): Job = launch {
    try { block() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Logger.warn(e) }
}
fun LifecycleCoroutineScope.launchUi(block: suspend CoroutineScope.() -> Unit): Job = launchSafe(block)
fun LifecycleCoroutineScope.launchTask(block: suspend CoroutineScope.() -> Unit): Job = launchSafe(block)
fun launchWith(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchSafe(block)
suspend fun <T> onDispatcher(dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> T): T = withContext(dispatcher, block)

/** Runs [block] with [receiver] on a background thread. */
fun <T> inBackground(receiver: T, block: T.() -> Unit) = runInBackground { receiver.block() }

// --- layout ---

fun <T : View> T.onLayout(scope: LifecycleOwner? = null, action: T.() -> Unit) = onLayoutChange(scope, { true }) { it.action() }
fun <T : View> T.listenForLayoutChanges(scope: LifecycleOwner? = null, condition: T.() -> Boolean = { true }, action: T.() -> Unit) =
    onLayoutChange(scope, condition) { it.action() }
fun View.doOnLayoutChange(scope: LifecycleOwner? = null, action: View.() -> Unit) = onLayoutChange(scope, { true }) { it.action() }

// --- activities ---

inline fun <reified A : Activity> Context.newIntent(vararg extras: Pair<String, Any?>): Intent =
    Intent(this, A::class.java).putExtras(bundleOf(*extras))

/** Readies this activity for a progress dialog (hides the keyboard). */
fun Activity.prepareForProgress() {
    currentFocus?.let { v -> with(v) { hideKeyboardOf(this) } }
}
fun Activity.hideProgress() {
    (this as? ToolbarActivity)?.hideProgress()
}

// --- images ---

fun load(context: Context?, url: String?): RequestCreator = Picasso.get().load(url)
fun loadUrl(url: String?): RequestCreator = Picasso.get().load(url)
fun RequestCreator.withCacheKey(key: String?): RequestCreator = this
fun RequestCreator.resizeToViewSize(): RequestCreator = fit()
fun invalidateCache(url: String?) { if (url != null) Picasso.get().invalidate(url) }
fun isPendingImage(url: String?): Boolean = url.isNullOrEmpty() || url.contains("pending")

/** Loads into [target]; [onResult] gets whether the image loaded. */
fun RequestCreator.intoWithResult(target: ImageView, onResult: (Boolean) -> Unit) = into(target, object : Callback {
    override fun onSuccess() = onResult(true)
    override fun onError(e: Exception) = onResult(false)
})

/** Loads into [target] and reports only while [activity] is alive. */
fun RequestCreator.intoWhileActive(target: ImageView, activity: Activity?, onResult: (Boolean) -> Unit) = intoWithResult(target) { ok ->
    if (activity == null || !(activity.isFinishing || activity.isDestroyed)) onResult(ok)
}

// --- dialogs ---

fun Context.alertDialog(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(message, title, init)
fun alertDialog(context: Context, init: AlertCompat<AlertDialog>.() -> Unit) = AlertCompat<AlertDialog>(context).apply(init)
fun Context.alertWithText(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(message, title, init)
fun Context.alertWithResources(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(messageRes, titleRes, init)
fun Context.alertCompatCustom(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(messageRes, titleRes, init)
fun Context.createAlertFromRes(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = alertCompat(messageRes, titleRes, init)
fun alertBuilderWithText(message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}): AlertCompat<AlertDialog> =
    com.dorderio.core.base.appContext!!.alertCompat(message, title, init)
fun buildAlert(context: Context, message: CharSequence?, title: CharSequence? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) = context.alertCompat(message, title, init)

/** A dialog showing [layoutRes] under [title]. */
fun Context.customDialog(title: CharSequence?, layoutRes: Int, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    AlertCompat<AlertDialog>(this).apply {
        this.title = title
        customView = inflate(layoutRes)
        init()
    }

/** "Retry?" with [messageRes]; OK runs [onOk]. */
fun Context.retryDialog(messageRes: Int, onOk: () -> Unit) = alertCompat(messageRes) {
    positiveButton(android.R.string.ok) { onOk() }
    cancelButton()
}
fun Fragment.retryDialog(messageRes: Int, onOk: () -> Unit) = requireContext().retryDialog(messageRes, onOk)

/** A list of [options]; [onSelected] gets the index chosen. */
fun Context.optionsBuilder(title: CharSequence?, options: List<CharSequence>, onSelected: (Int) -> Unit): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setItems(options.toTypedArray()) { _, which -> onSelected(which) }.create()
fun Context.selectorDialog(title: CharSequence?, options: List<CharSequence>, onSelected: (Int) -> Unit): AlertDialog =
    optionsBuilder(title, options, onSelected)

/** A dialog with one text field; [onText] gets the text entered when OK is pressed. */
fun Context.textInputDialog(titleRes: Int, hintRes: Int, initialValue: String? = null, inputType: Int = InputType.TYPE_CLASS_TEXT, onText: (String) -> Unit): AlertDialog? {
    val field = EditText(this).apply {
        setHint(hintRes)
        this.inputType = if (inputType and InputType.TYPE_MASK_CLASS == 0) InputType.TYPE_CLASS_TEXT or inputType else inputType
        setText(initialValue)
    }
    return alertCompat(null as CharSequence?, getString(titleRes)) {
        customView = field
        positiveButton(android.R.string.ok) { onText(field.textString()) }
        cancelButton()
    }.show()
}
fun Fragment.textInputDialog(titleRes: Int, hintRes: Int, initialValue: String? = null, inputType: Int = InputType.TYPE_CLASS_TEXT, onText: (String) -> Unit) =
    requireContext().textInputDialog(titleRes, hintRes, initialValue, inputType, onText)

// --- test keys (content descriptions of a dialog's buttons) ---

/** Shows the dialog and names its positive, negative and neutral buttons with [keys]. */
fun <D : AlertDialog> AlertCompat<D>.showWithKeys(vararg keys: String?): D? = show()?.also { setTestKeys(it, *keys) }
fun <D : AlertDialog> AlertCompat<D>.withTestKey(key: String?): D? = showWithKeys(key)
fun <D : AlertDialog> AlertCompat<D>.withButtons(vararg keys: String?): D? = showWithKeys(*keys)
fun <D : AlertDialog> AlertCompat<D>.withAnalytics(positiveAnalyticsId: String? = null, negativeAnalyticsId: String? = null): D? =
    showWithKeys(positiveAnalyticsId, negativeAnalyticsId)
fun <D : AlertDialog> AlertCompat<D>.showCompat(): D? = show()
fun <D : AlertDialog> setTestKeys(dialog: D?, vararg keys: String?, neutral: String? = null): D? {
    dialog ?: return null
    val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
    keys.forEachIndexed { i, key -> if (key != null && i < buttons.size) dialog.getButton(buttons[i])?.contentDescription = key }
    if (neutral != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.contentDescription = neutral
    return dialog
}

/** A text computed only when it is shown. */
fun toastLazy(context: Context?, text: () -> CharSequence?) = context?.toast(text())


private fun hideKeyboardOf(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** "Are you sure?" with [messageRes]; OK runs [action]. */
fun Context.confirmation(messageRes: Int, action: () -> Unit): AlertDialog? = alertCompat(messageRes) {
    positiveButton(android.R.string.ok) { action() }
    negativeButton(android.R.string.cancel)
}.show()
fun Fragment.confirmation(messageRes: Int, action: () -> Unit): AlertDialog? = requireContext().confirmation(messageRes, action)

/** Whether this screen is added and shown (its tab is the visible one), also while it is being resumed. */
val Fragment.isTabVisible: Boolean get() = isAdded && view?.isShown == true

/** The image file decoded (already done when the future is returned). */
fun java.io.File.loadBitmap(): java.util.concurrent.Future<android.graphics.Bitmap> =
    java.util.concurrent.CompletableFuture.completedFuture(android.graphics.BitmapFactory.decodeFile(path) ?: throw java.io.IOException("Cannot decode $path"))

/** The unit's own label (e.g. "px", "in", "mm") of a unit name. */
val String.ownAndTrueUnitLabel: String get() = lowercase(java.util.Locale.ROOT)

/** Loads [url] into [target] after [delay] ms. */
fun loadImageInto(target: ImageView, url: String?, delay: Long = 0L, retry: Boolean = false, fade: Boolean = true) {
    val load = Runnable {
        val request = Picasso.get().load(url).let { if (fade) it else it.noFade() }
        request.into(target, object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception) {
                if (retry) target.postDelayed({ Picasso.get().load(url).let { if (fade) it else it.noFade() }.into(target) }, 1000L)
            }
        })
    }
    if (delay > 0) target.postDelayed(load, delay) else load.run()
}

/** Rounds the loaded image's corners by [radius] px. */
fun RequestCreator.applyRoundedCorners(owner: Any?, radius: Int): RequestCreator = transform(RoundedCorners(radius))

private class RoundedCorners(private val radius: Int) : com.squareup.picasso.Transformation {
    override fun transform(source: android.graphics.Bitmap): android.graphics.Bitmap {
        val out = android.graphics.Bitmap.createBitmap(source.width, source.height, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            shader = android.graphics.BitmapShader(source, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        if (out !== source) source.recycle()
        return out
    }
    override fun key(): String = "rounded_$radius"
}

/** A dialog asking for a text: [validate] gets the entry and answers an error string id, or null to accept. */
fun Context.showTextInputDialog(titleRes: Int, hintRes: Int, initialValue: String? = null, inputType: Int = InputType.TYPE_CLASS_TEXT, validate: (String) -> Int?): AlertDialog? {
    val field = EditText(this).apply {
        setHint(hintRes)
        this.inputType = InputType.TYPE_CLASS_TEXT or inputType
        setText(initialValue)
    }
    return alertCompat(null as CharSequence?, getString(titleRes)) {
        customView = field
        positiveButton(android.R.string.ok) { validate(field.textString())?.let { error -> toast(error) } }
        cancelButton()
    }.show()
}
fun Fragment.showTextInputDialog(titleRes: Int, hintRes: Int, initialValue: String? = null, inputType: Int = InputType.TYPE_CLASS_TEXT, validate: (String) -> Int?) =
    requireContext().showTextInputDialog(titleRes, hintRes, initialValue, inputType, validate)

/** A dialog to enter (or edit) a name; [onText] gets the text entered. */
fun showInputDialog(fragment: Fragment, hintRes: Int, titleRes: Int, text: String? = null, onText: (String) -> Any?) =
    fragment.requireContext().textInputDialog(titleRes, hintRes, text, InputType.TYPE_CLASS_TEXT) { onText(it) }

/** A dialog with a text field; [onDone] gets the text entered and may answer an error string id, which is shown. */
fun Context.editTextDialog(titleId: Int, hintId: Int, inputType: Int = InputType.TYPE_CLASS_TEXT, text: String? = null, onDone: (String) -> Any?) =
    showTextInputDialog(titleId, hintId, text, inputType) { onDone(it) as? Int }
fun Fragment.editTextDialog(titleId: Int, hintId: Int, inputType: Int = InputType.TYPE_CLASS_TEXT, text: String? = null, onDone: (String) -> Any?) =
    requireContext().editTextDialog(titleId, hintId, inputType, text, onDone)

/** Shows [textRes] briefly near [view] (a long press on an icon); true: the press was handled. */
fun showCheatSheet(view: View, textRes: Int): Boolean { view.context.toast(textRes); return true }
