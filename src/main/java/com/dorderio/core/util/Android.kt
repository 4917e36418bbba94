/*
 * Gathers small Android helpers: finding the Activity behind a context, filling fragment
 * arguments, building intents and PendingIntent flags, starting services, opening URLs, copying to
 * the clipboard and picking thread dispatchers. Many functions exist twice, as a Kotlin extension
 * and as a JvmName'd top-level form for Java. The second form delegates to the first, so behaviour
 * stays in one place.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// --- activities and fragments ---

/** The Activity this context belongs to, unwrapping ContextWrappers. */
val Context.activityOf: Activity?
    get() {
        // Walks baseContext links, so a ContextThemeWrapper around an Activity returns the
        // Activity. The loop stops at the first context that is not a wrapper, such as an
        // Application's base, and then gives null.
        var c: Context? = this
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
fun activityOf(context: Context?): Activity? = context?.activityOf

/** The ToolbarActivity hosting this fragment, if any. */
val Fragment.toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity
fun Fragment.toolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

/** Adds [args] to this fragment's arguments and returns it. */
fun <F : Fragment> F.withArgs(vararg args: Pair<String, Any?>): F {
    // Creates and attaches an argument bundle when the fragment has none. putAll overwrites
    // existing keys of the same name, and bundleOf throws for value types a Bundle cannot hold.
    val bundle = arguments ?: Bundle().also { arguments = it }
    bundle.putAll(bundleOf(*args))
    return this
}
/**
 * A null bundle leaves the arguments untouched and creates no empty one.
 */
fun <F : Fragment> F.withArgs(args: Bundle?): F {
    if (args != null) (arguments ?: Bundle().also { arguments = it }).putAll(args)
    return this
}
fun <F : Fragment> F.withArguments(vararg args: Pair<String, Any?>): F = withArgs(*args)
fun <F : Fragment> F.withArgument(arg: Pair<String, Any?>): F = withArgs(arg)
/**
 * Stores id under the key "itemId" as a Long.
 */
fun <F : Fragment> F.withId(id: Long): F = withArgs("itemId" to id)

/** Shows [dialog] over this activity. */
fun Activity.showDialog(dialog: DialogScreenFragment): DialogScreenFragment? =
    (this as? ToolbarActivity)?.showDialog(dialog)

// --- intents ---

inline fun <reified A : Activity> Context.intentFor(vararg extras: Pair<String, Any?>): Intent =
    Intent(this, A::class.java).putExtras(bundleOf(*extras))
inline fun <reified A : Any> Fragment.intentFor(vararg extras: Pair<String, Any?>): Intent =
    Intent(requireContext(), A::class.java).putExtras(bundleOf(*extras))
/**
 * With a null context the intent gets no component and only carries the extras.
 */
fun createIntent(context: Context?, cls: Class<*>, vararg extras: Pair<String, Any?>): Intent =
    Intent().apply { if (context != null) setClass(context, cls) }.putExtras(bundleOf(*extras))
@JvmName("createIntentFrom") fun Context.createIntent(cls: Class<*>, vararg extras: Pair<String, Any?>): Intent = createIntent(this, cls, *extras)

/** Flags for a PendingIntent: immutable on the platforms that require a choice. */
fun pendingIntentFlags(flags: Int = PendingIntent.FLAG_UPDATE_CURRENT): Int =
    if (Build.VERSION.SDK_INT >= 23) flags or PendingIntent.FLAG_IMMUTABLE else flags
/**
 * On API 23 and later the default FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or
 * FLAG_IMMUTABLE; older versions get the flags unchanged.
 */
val pendingIntentFlags: Int get() = pendingIntentFlags()

/** Starts [intent]'s service, as a foreground service where background starts are not allowed. */
fun startServiceCompat(context: Context, intent: Intent): ComponentName? =
    if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
/**
 * On API 26 and later the started service must promote itself with startForeground within the
 * platform's time limit.
 */
@JvmName("startServiceCompatOn") fun Context.startServiceCompat(intent: Intent): ComponentName? = startServiceCompat(this, intent)

/** Opens [url] in the browser or the app that handles it. */
fun Context.openUrl(url: String?): Boolean {
    // A null or empty url returns false without starting anything.
    if (url.isNullOrEmpty()) return false
    return try {
        // Contexts that are not an Activity need FLAG_ACTIVITY_NEW_TASK to start an activity.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { if (this@openUrl !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        true
    } catch (e: RuntimeException) {
        Logger.warn(e)
        false
    }
}
@JvmName("openUrlIn") fun openUrl(context: Context?, url: String?): Boolean = context?.openUrl(url) ?: false

/** Copies [text] to the clipboard under [label]; toasts [successRes] (or [errorRes] on failure). */
fun Context.copyToClipboard(text: String?, label: CharSequence?, successRes: Int, errorRes: Int) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // A missing clipboard service or null text shows errorRes and copies nothing.
    if (clipboard == null || text == null) { toast(errorRes); return }
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    toast(successRes)
}
fun Context.copyToClipboard(text: String?, labelRes: Int, successRes: Int, errorRes: Int) =
    copyToClipboard(text, getString(labelRes), successRes, errorRes)
/**
 * Uses an empty label for the clip.
 */
fun Context.copyToClipboard(text: String?, successRes: Int, errorRes: Int) = copyToClipboard(text, "", successRes, errorRes)

// --- threads ---

val backgroundDispatcher: CoroutineDispatcher get() = Dispatchers.Default
/**
 * Function and property forms of the same coroutine dispatchers: Default for CPU work, IO for
 * blocking calls, Main for the UI thread.
 */
fun backgroundDispatcher(): CoroutineDispatcher = Dispatchers.Default
val ioDispatcher: CoroutineDispatcher get() = Dispatchers.IO
val mainDispatcher: CoroutineDispatcher get() = Dispatchers.Main
val uiDispatcher: CoroutineDispatcher get() = Dispatchers.Main
fun uiDispatcher(): CoroutineDispatcher = Dispatchers.Main

/** Runs [block] on a background thread. */
fun runInBackground(block: () -> Unit) { Thread(block, "background").start() }
/**
 * Each call starts a new, unpooled Thread named "background"; exceptions thrown by block are not
 * caught here.
 */
fun runAsync(block: () -> Unit) = runInBackground(block)
fun doInBackground(block: () -> Unit) = runInBackground(block)

// --- strings ---

fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this

/** The ToolbarActivity [fragment] is shown in, if any. */
fun activityOf(fragment: Fragment): com.dorderio.core.activity.ToolbarActivity? = fragment.activity as? com.dorderio.core.activity.ToolbarActivity

