package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import java.io.InputStream
import java.net.URLEncoder
import java.util.Locale

/**
 * A screen that takes the searches typed in its activity's search bar: the query as typed
 * ([onQueryTextChange]), submitted ([onQueryTextSubmit]), remote suggestions for it, and how a
 * chosen suggestion counts ([getSubmitType]).
 */
interface SearchListener : SearchView.OnQueryTextListener {
    var searchQuery: String get() = ""; set(value) {}
    val delayMillis: Long get() = 300L
    val isSearchable: Boolean get() = true
    override fun onQueryTextChange(newText: String): Boolean { searchQuery = newText; return true }
    override fun onQueryTextSubmit(query: String): Boolean { searchQuery = query; onSearchSubmit(query); return true }
    fun onSearchSubmit(query: String): Boolean = true
    fun onSearchCleared(query: String?) {}
    fun getRemoteSuggestions(query: String): Array<Any>? = null
    fun getSubmitType(completion: Any?): Search.Submit = Search.Submit.QUERY
    /** A suggestion was picked: how the search goes on. */
    fun onSuggestionClick(item: Any?): Search.Submit = getSubmitType(item)
    fun searchArray(query: String): Array<Any>? = null
    fun searchList(query: String): List<Any>? = null
}

/** Whether a text matches a search. */
object SearchMatcher {
    /** [text] contains every word of [query] (case-insensitive); [exact] needs the whole query. */
    @JvmStatic
    fun matches(text: String?, query: String?, exact: Boolean): Boolean {
        if (text == null) return false
        if (query.isNullOrBlank()) return true
        val t = text.lowercase(Locale.getDefault())
        val q = query.lowercase(Locale.getDefault()).trim()
        return if (exact) t.contains(q) else q.split(Regex("\\s+")).all { t.contains(it) }
    }
}

/** A link drawn in [normalColor] (pressed: [pressedColor] on [pressedBackground]). */
abstract class LinkSpan(val normalColor: Int, val pressedColor: Int, val pressedBackground: Int) : ClickableSpan() {
    var isPressed = false
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = if (isPressed) pressedColor else normalColor
        ds.bgColor = if (isPressed) pressedBackground else 0
        ds.isUnderlineText = false
    }
}

/** Lets LinkSpans be tapped. */
class LinkTouchMovementMethod : LinkMovementMethod() {
    companion object {
        @JvmStatic
        val instance: LinkTouchMovementMethod by lazy { LinkTouchMovementMethod() }
    }
}

object TextViewUtils {
    /** Shows [resId] at the start of [view]'s text. */
    @JvmStatic
    fun setImage(view: TextView, resId: Int) = view.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
    @JvmStatic fun setImage(view: android.widget.ImageView, resId: Int) = view.setImageResource(resId)
}

fun TextView.setTextColorRes(resId: Int) = setTextColor(context.getColor(resId))
fun View.setBackgroundColorRes(resId: Int) = setBackgroundColor(context.getColor(resId))
fun View.gone() { visibility = View.GONE }

/** The activity of this context. */
fun Context.findActivity(): Activity? = activityOf

/** Focuses [view] and shows the keyboard for it. */
fun Activity.focusView(view: View?) { view?.showKeyboard() }
fun focus(view: View?) { view?.showKeyboard() }

/** Closes this screen: a dialog is dismissed, a screen popped off its back stack. */
fun Fragment.dismiss() {
    if (this is DialogFragment) dismiss() else parentFragmentManager.popBackStack()
}

fun hasView(fragment: Fragment?): Boolean = fragment?.view != null
fun Fragment.putItemId(id: Long) = args.putLong("itemId", id)

/** An id of this screen instance ("itemId" argument, else the instance's hash). */
val Fragment.instanceId: Long get() = arguments?.takeIf { it.containsKey("itemId") }?.getLong("itemId") ?: hashCode().toLong()
@JvmName("instanceIdOf") fun Fragment.instanceId(): Long = instanceId

/** "m:ss" of [this] millis, counted in [unitMillis] steps. */
fun Long.formatDuration(unitMillis: Long): String {
    val seconds = this / 1000
    return if (unitMillis >= 60_000L) String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60) else seconds.toString()
}
@JvmName("formatDurationOf") fun formatDuration(millis: Long, unitMillis: Long): String = millis.formatDuration(unitMillis)

@Suppress("DEPRECATION")
val Context.activeNetworkInfo: NetworkInfo? get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
val Context.activeNetworkCapabilities: NetworkCapabilities?
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { cm -> cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } }

/** Whether the device has a connection. */
@Suppress("DEPRECATION")
fun isOnline(context: Context?): Boolean = context?.activeNetworkInfo?.isConnected == true
val Context.hasWifi: Boolean @JvmName("hasWifiNow") get() = hasWifi(this)
fun hasWifi(context: Context?): Boolean = context?.activeNetworkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
/** A description of the connection, e.g. "wifi (online)". */
val Context.networkStatus: String
    get() = (if (hasWifi(this)) "wifi" else networkType) + if (isOnline(this)) " (online)" else " (offline)"
val Context.networkType: String
    get() = activeNetworkCapabilities?.let { if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) "cellular" else "other" } ?: "none"

fun encodeUrl(text: String?): String = URLEncoder.encode(text.orEmpty(), "UTF-8")
val String.isPdfUrl: Boolean get() = substringBefore('?').lowercase(Locale.ROOT).endsWith(".pdf")
val String.isUrl: Boolean get() = startsWith("http://") || startsWith("https://")
fun InputStream.readFully(): ByteArray = readBytes()

/** This drawable with bounds [size] × [size]. */
fun Drawable.scale(size: Int): Drawable = apply { setBounds(0, 0, size, size) }

/** Sets the activity's title to [title]. */
fun Fragment.setScreenTitle(title: CharSequence?) { activity?.title = title }

/** Clears this field's error as soon as its text changes (once). */
fun android.widget.EditText.invalidateErrorOnce() {
    val field = this
    addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: android.text.Editable?) {
            field.error = null
            field.removeTextChangedListener(this)
        }
    })
}

/** A setIgnoreButton import target: the member of AlertCompat does the work. */
fun AlertCompat<*>.setIgnoreButton(listener: (android.content.DialogInterface, Int) -> Unit) = setNeutralButton(android.R.string.cancel, listener)
