package com.dorderio.core.util

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.view.LayoutInflater
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// --- background work ---

/** Runs [block] on [receiver] on a background thread. */
fun <T> doAsync(receiver: T, block: org.jetbrains.anko.AnkoAsyncContext<T>.() -> Unit) = runInBackground { org.jetbrains.anko.AnkoAsyncContext(java.lang.ref.WeakReference(receiver)).block() }
@JvmName("doAsyncOn") fun <T> T.doAsync(block: T.() -> Unit) = runInBackground { block() }
fun doAsync(block: () -> Unit) = runInBackground(block)

/** [block]'s value, or null when it throws. */
inline fun <T> tryNullable(block: () -> T?): T? = try { block() } catch (e: Exception) { null }

/** Runs [block] with this resource and closes it (also from suspending code). */
inline fun <T : Closeable?, R> T.useSuspending(block: (T) -> R): R = use(block)

/** One WebView load at a time. */
val webViewLoadLock = Mutex()
suspend fun <T> withWebViewLock(block: suspend () -> T): T = webViewLoadLock.withLock { block() }

/** Runs [action] on this once [condition] gives non-null/true, checking every 100 ms. */
fun <T> T.waitFor(condition: () -> Any?, action: T.() -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    val check = object : Runnable {
        override fun run() {
            val c = condition()
            if (c != null && c != false) action() else handler.postDelayed(this, 100L)
        }
    }
    check.run()
}

// --- views ---

/** A view of this holder's row, looked up once. */
fun <T : View> RecyclerView.ViewHolder.bind(id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<T>(id) }
fun <T : View> Activity.bind(id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
fun <T : View> Fragment.bind(id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { requireView().findViewById<T>(id) }

/** A view of a fragment's or holder's view, looked up on first use. */
class ViewBinder<T : View>(private val owner: Any, private val id: Int) : Lazy<T> {
    private var cached: T? = null
    override val value: T
        get() = cached ?: when (owner) {
            is Fragment -> owner.requireView().findViewById<T>(id)
            is RecyclerView.ViewHolder -> owner.itemView.findViewById<T>(id)
            is Activity -> owner.findViewById<T>(id)
            is View -> owner.findViewById<T>(id)
            else -> error("no views in $owner")
        }.also { cached = it }
    override fun isInitialized() = cached != null
}

fun View.visible(visibility: Int) = updateVisibility(visibility)
fun View.setHorizontalPadding(padding: Int) = setPadding(padding, paddingTop, padding, paddingBottom)
fun View.setToggled(toggled: Boolean) {
    if (this is Checkable) isChecked = toggled else isActivated = toggled
}
fun TextView.setCompoundIcon(resId: Int) = setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
fun View.showHint(resId: Int): Boolean { context.toast(resId); return true }
fun View.snackbar(text: CharSequence) = Snackbar.make(this, text, Snackbar.LENGTH_SHORT).show()

/** Runs [action] once this view has a size (at once when it has one). */
fun <T : View> T.whenHasSize(scope: LifecycleOwner? = null, action: T.(T) -> Unit) {
    if (width > 0 && height > 0) action(this, this) else onLaidOut { it.action(it) }
}

/** The TextInputLayout around this field, if any. */
val EditText.textInputLayout: TextInputLayout?
    get() {
        var p = parent
        while (p != null) {
            if (p is TextInputLayout) return p
            p = p.parent
        }
        return null
    }

/** Rewrites this field's text with [transform] as it is typed. */
fun EditText.setFiltersEdit(transform: (String) -> String) {
    onTextChanged { s, _, _, _ ->
        val text = s.toString()
        val new = transform(text)
        if (new != text) {
            setText(new)
            setSelection(new.length)
        }
    }
}

/** A single-line search field. */
fun EditText.setupInput() {
    isSingleLine = true
    imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
}

/** Tints every icon of [menu]. */
fun tintIcons(menu: Menu, color: Int) {
    for (i in 0 until menu.size()) menu.getItem(i).icon?.mutate()?.setTint(color)
}

/** A long press on [view] shows [text]. */
fun setupCheatSheet(view: View, text: CharSequence?) = view.setOnLongClickListener { v -> v.context.toast(text); true }

fun rootView(activity: Activity?): View? = activity?.window?.decorView

fun Activity.runOnUi(action: Runnable) = runOnUiThread(action)

/** Shows (true) or hides the system bars. */
@Suppress("DEPRECATION")
fun Activity.toggleSystemUi(show: Boolean, immersive: Boolean) {
    window?.decorView?.systemUiVisibility = if (show) View.SYSTEM_UI_FLAG_VISIBLE else
        (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or (if (immersive) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0))
}

fun WebView.setUp() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}

@Suppress("DEPRECATION")
fun ProgressDialog.updateMessage(message: CharSequence?) = setMessage(message)

// --- images ---

fun RequestCreator.setPlaceholder(resId: Int): RequestCreator = placeholder(resId)

// --- strings and names ---

fun String.lowercased(): String = lowercase(Locale.ROOT)
fun String.upperCaseLocaleIndependent(): String = uppercase(Locale.ROOT)
fun String.toEnumName(): String = trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]+"), "_")
fun String.toResourceName(): String = lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_')
fun String.parseIntOrNull(): Int? = trim().toIntOrNull()
fun String.parseDoubleOrNull(): Double? = trim().replace(',', '.').toDoubleOrNull()
fun String.parseDouble(): Double = parseDoubleOrNull() ?: 0.0
fun String.extractInt(): Int? = Regex("-?\\d+").find(this)?.value?.toIntOrNull()
/** A decimal without a trailing ".0". */
fun String.sanitizeDecimal(): String = if (contains('.')) trimEnd('0').trimEnd('.') else this
/** Text without control characters, trimmed. */
fun CharSequence.sanitized(): String = toString().replace(Regex("[\\p{Cntrl}&&[^\n\t]]"), "").trim()
val String.styled: Spanned get() = toHtml()
fun String.normalized(): String = trim().replace('_', '-')
fun normalizeExtension(extension: String): String = extension.lowercase(Locale.ROOT).let { if (it == "jpeg") "jpg" else it }

val Enum<*>.analyticsName: String get() = name.lowercase(Locale.ROOT).replace('_', ' ')
fun analyticsName(value: Enum<*>): String = value.analyticsName
fun toAnalyticsName(name: String): String = name.lowercase(Locale.ROOT).replace('_', ' ')
fun trackingName(name: String): String = toAnalyticsName(name)
fun Enum<*>.toLowerCaseName(): String = name.lowercase(Locale.ROOT)
fun Enum<*>.lowercaseName(): String = name.lowercase(Locale.ROOT)
val Enum<*>.lowerCaseName: String get() = name.lowercase(Locale.ROOT)
fun Enum<*>.logName(): String = name.lowercase(Locale.ROOT)
fun Enum<*>.keyName(): String = name.lowercase(Locale.ROOT)
fun Enum<*>.humanize(): String = name.lowercase(Locale.ROOT).replace('_', ' ')
fun Enum<*>.prettified(): String = humanize().replaceFirstChar { it.uppercase() }
fun asLabel(value: Enum<*>): String = value.humanize()
fun Any.toDisplayString(): String = toString().lowercase(Locale.ROOT).replace('_', ' ')
fun Any?.toDebugString(): String = toString()
/** This object as JSON text (what intents carry, e.g. a preview size). */
fun Any.toJSON(): String = gson.toJson(this)
/** The path of a redirect target ("/add-video" for ADD_VIDEO). */
fun toUrlPath(target: Enum<*>): String = "/" + target.name.lowercase(Locale.ROOT).replace('_', '-')
fun dialogTag(key: String): String = "dialog_$key"
fun describeError(error: Any?): String = (error as? Throwable)?.localizedMessage ?: error?.toString().orEmpty()

/** SHA-256 of [text] in hex, or null when the platform has no SHA-256. */
fun digest(text: String): String? = try {
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
} catch (e: Exception) { null }

val Locale.percentSign: String get() = DecimalFormatSymbols.getInstance(this).percent.toString()
fun Locale.formatLocale(): String = if (country.isNullOrEmpty()) language else "${language}_$country"

/** Whether two colours are close (each channel within 32). */
fun isSimilarColor(a: Int, b: Int): Boolean =
    Math.abs(Color.red(a) - Color.red(b)) < 32 && Math.abs(Color.green(a) - Color.green(b)) < 32 && Math.abs(Color.blue(a) - Color.blue(b)) < 32

/** Date formats for logs and server fields. */
object DateSerialization {
    @JvmField val utcFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    @JvmField val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
}

// --- files, services, notifications ---

fun isInCacheDirectory(file: File, context: Context?): Boolean {
    val cache = (context ?: com.dorderio.core.base.appContext)?.cacheDir ?: return false
    return file.canonicalPath.startsWith(cache.canonicalPath)
}

fun Context.launchService(intent: Intent) = startServiceCompat(this, intent)

/** Creates the notification channel [channelId] named [name] where channels exist. */
fun Context.ensureNotificationChannel(channelId: String, name: String) {
    if (Build.VERSION.SDK_INT < 26) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    if (manager.getNotificationChannel(channelId) == null)
        manager.createNotificationChannel(NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT))
}

/** Starts activity [A] with [extras]. */
inline fun <reified A : Activity> Context.startActivity(vararg extras: Pair<String, Any?>) =
    startActivity(Intent(this, A::class.java).putExtras(bundleOf(*extras)))
inline fun <reified A : Activity> Fragment.startActivity(vararg extras: Pair<String, Any?>) =
    startActivity(Intent(requireContext(), A::class.java).putExtras(bundleOf(*extras)))

/** The outcome of a showcase (tap target) prompt. */
enum class TapTargetAction { CLICK, OUTER_CIRCLE_CLICK, TARGET_CANCEL, DISMISS }

/** Shorter name of the app's alert builder. */
typealias AlertBuilder = AlertCompat<androidx.appcompat.app.AlertDialog>

/** The language or country [code] in words, after the country's flag (for a two-letter country). */
fun getLabelWithFlag(code: String?): String {
    if (code.isNullOrEmpty()) return ""
    val locale = Locale(code)
    val name = locale.displayLanguage.takeIf { it.isNotEmpty() && !it.equals(code, ignoreCase = true) } ?: Locale("", code).displayCountry
    if (code.length != 2) return name
    val flag = code.uppercase(Locale.ROOT).map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    return "$flag $name"
}

fun stackTrace(t: Throwable?): String = Logger.stackTrace(t)
fun reportException(t: Throwable?) = Logger.reportException(t)
@JvmName("reportExceptionAt") fun reportException(priority: Int, t: Throwable?) = Logger.log(priority, t)
fun Throwable.logException() = Logger.logException(this)

fun AlertCompat<*>.okButton(handler: (android.content.DialogInterface) -> Unit = {}) = positiveButton(android.R.string.ok, handler)
fun AlertCompat<*>.cancelButton(handler: (android.content.DialogInterface) -> Unit = {}) = negativeButton(android.R.string.cancel, handler)
/** This alert can be cancelled (back, outside tap). */
/** Shows this alert; the user may dismiss it (back, tap outside). */
fun <D : androidx.appcompat.app.AlertDialog> AlertCompat<D>.cancelable(): D? = apply { isCancelable = true }.show()

/** Shows this dialog (null when its activity is going away). */
@JvmName("showDialogOf") fun <D : android.app.Dialog> D?.showDialog(): D? = this?.showSafely()

/** [drawable] tinted with [color] (a mutated copy). */
fun tint(drawable: android.graphics.drawable.Drawable?, color: Int): android.graphics.drawable.Drawable? =
    drawable?.mutate()?.also { it.setTint(color) }

@JvmName("hideProgressOf") fun hideProgress(fragment: Fragment?) { fragment?.hideProgress() }

@JvmName("toolbarActivityOf") fun toolbarActivity(fragment: Fragment?): com.dorderio.core.activity.ToolbarActivity? =
    fragment?.activity as? com.dorderio.core.activity.ToolbarActivity

fun Fragment.inflate(resId: Int): View = LayoutInflater.from(requireContext()).inflate(resId, null, false)
@JvmName("inflateFor") fun inflate(fragment: Fragment, resId: Int): View = fragment.inflate(resId)
@JvmName("inflateIn") fun inflate(parent: ViewGroup?, resId: Int, attachToRoot: Boolean = false): View? =
    (parent?.context ?: com.dorderio.core.base.appContext)?.let { LayoutInflater.from(it).inflate(resId, parent, attachToRoot) }

/** Starts activity [cls] from this fragment with [extras]. */
fun Fragment.launchActivity(cls: Class<*>, vararg extras: Pair<String, Any?>) =
    startActivity(Intent(requireContext(), cls).putExtras(bundleOf(*extras)))

@JvmName("checkPermissionsHere") fun Activity.checkPermissions(requestCode: Int, vararg permissions: String): Boolean =
    checkPermissions(this, requestCode, *permissions)
