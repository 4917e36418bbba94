@file:JvmName("ResourcesKt")

package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.menus.R
import java.text.NumberFormat


/**
 * The application context that context-free helpers (resString, formatString, colorOf ...) read
 * resources from. The core sets it when its first activity or fragment starts; the app may set it
 * earlier.
 */
var appContext: Context? = null
    set(value) { field = value?.applicationContext ?: value }

private val res: Resources get() = appContext?.resources ?: Resources.getSystem()

/** Remembers [context]'s application context for the context-free helpers. */
fun rememberContext(context: Context) {
    if (appContext == null) appContext = context
}

// --- strings ---

fun resString(resId: Int): String = res.getString(resId)
val Int.resString: String get() = resString(this)
@JvmName("resStringOf") fun Int.resString(): String = resString(this)
@JvmName("resStringExt") fun Context.resString(resId: Int): String = getString(resId)
fun Fragment.resString(resId: Int): String = context?.getString(resId) ?: res.getString(resId) // also once the screen has left
fun string(resId: Int): String = resString(resId)
fun stringOf(resId: Int): String = resString(resId)
fun stringRes(resId: Int): String = resString(resId)
fun resourceString(resId: Int): String = resString(resId)
fun localizedString(resId: Int): String = resString(resId)
fun getString(resId: Int): String = resString(resId)
fun getString(resId: Int, vararg args: Any?): String = formatString(resId, *args)
@JvmName("getStringOfRes") fun Int.getString(): String = resString(this)

fun formatString(resId: Int, vararg args: Any?): String = res.getString(resId, *args)
@JvmName("formatStringOfRes") fun Int.formatString(vararg args: Any?): String = res.getString(this, *args)
@JvmName("formatStringExt") fun Context.formatString(resId: Int, vararg args: Any?): String = getString(resId, *args)
fun formattedString(resId: Int, vararg args: Any?): String = formatString(resId, *args)
fun getFormattedString(resId: Int, vararg args: Any?): String = formatString(resId, *args)
@JvmName("getFormattedStringOfRes") fun Int.getFormattedString(vararg args: Any?): String = formatString(this, *args)
fun getStringFormat(resId: Int, vararg args: Any?): String = formatString(resId, *args)
fun localizedFormat(resId: Int, vararg args: Any?): String = formatString(resId, *args)
fun formatStringOf(resId: Int, vararg args: Any?): String = formatString(resId, *args)

/** The plural of [resId] for [quantity]; the quantity is its first format argument, [args] follow. */
fun pluralString(resId: Int, quantity: Int, vararg args: Any?): String = res.getQuantityString(resId, quantity, quantity, *args)
fun quantityString(resId: Int, quantity: Int): String = pluralString(resId, quantity)
fun pluralOf(resId: Int, quantity: Int): String = pluralString(resId, quantity)

/** Resource id of [this] name of [type] (e.g. "string"), 0 when there is none. */
fun String.resourceByName(type: String): Int = res.getIdentifier(this, type, appContext?.packageName ?: "com.dorderio.menus")

fun formatNumber(value: Number): String = NumberFormat.getInstance().format(value)
val Number.formatNumber: String get() = formatNumber(this)

// --- dimensions ---

fun dpToPx(dp: Int): Int = (dp * res.displayMetrics.density + 0.5f).toInt()
fun dpToPx(dp: Float): Float = dp * res.displayMetrics.density
fun dpToPxF(dp: Float): Float = dpToPx(dp)
fun dp(value: Int): Int = dpToPx(value)
fun toPx(dp: Float): Float = dpToPx(dp)
val Int.dp: Int get() = dpToPx(this)
val Int.dpToPx: Int get() = dpToPx(this)
@JvmName("dpToPxOf") fun Int.dpToPx(): Float = dpToPx(this.toFloat())
val Float.dpToPx: Float get() = dpToPx(this)
fun Int.dpToPxInt(): Int = dpToPx(this)
/** A dimension resource in px; a value that is no resource id (below 0x01000000, e.g. ToolbarActivity.toolbarHeight) is px already. */
fun dimenPx(resId: Int): Int = if (resId ushr 24 == 0) resId else res.getDimensionPixelSize(resId)
val Int.dimenPx: Int get() = dimenPx(this)
@JvmName("dimenPxExt") fun Context.dimenPx(resId: Int): Int = resources.getDimensionPixelSize(resId)

// --- colours ---

fun colorOf(resId: Int): Int = appContext?.let { it.getColor(resId) } ?: res.getColor(resId, null)
fun colorOf(context: Context?, resId: Int): Int = context?.getColor(resId) ?: colorOf(resId)
@JvmName("colorOfExt") fun Context.colorOf(resId: Int): Int = this.getColor(resId)
@JvmName("colorOfFragment") fun Fragment.colorOf(resId: Int): Int = requireContext().getColor(resId)
@JvmName("colorOfView") fun View.colorOf(resId: Int): Int = context.getColor(resId)

/** The colour of theme attribute [attr] in [context], or [default] when the theme has none. */
fun attributeColor(context: Context, attr: Int, default: Int = 0): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return default
    return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
        context.getColor(value.resourceId) else value.data
}
@JvmName("attributeColorOfFragment") fun Fragment.attributeColor(attr: Int, default: Int = 0): Int = context?.let { attributeColor(it, attr, default) } ?: default
@JvmName("attributeColorExt") fun Context.attributeColor(attr: Int, default: Int = 0): Int = attributeColor(this, attr, default)
fun Context.attrColor(attr: Int): Int = attributeColor(this, attr, 0)
fun View.attrColor(attr: Int): Int = attributeColor(context, attr, 0)
fun attrColor(attr: Int): Int = appContext?.let { attributeColor(it, attr, 0) } ?: 0

val Context.colorIconActive: Int get() = attributeColor(this, R.attr.iconActive, Color.DKGRAY)
val Context.colorIconInactive: Int get() = attributeColor(this, R.attr.iconInactive, Color.GRAY)
val Context.colorPrimary: Int get() = attributeColor(this, android.R.attr.colorPrimary, Color.BLACK)
val View.colorPrimary: Int get() = context.colorPrimary

fun accentColor(context: Context): Int = attributeColor(context, android.R.attr.colorAccent, Color.BLUE)
@JvmName("accentColorExt") fun Context.accentColor(): Int = accentColor(this)
fun Fragment.accentColor(): Int = accentColor(requireContext())
fun primaryColor(context: Context): Int = attributeColor(context, android.R.attr.colorPrimary, Color.BLACK)
@JvmName("primaryColorExt") fun Context.primaryColor(): Int = primaryColor(this)
fun Context.onPrimaryColor(): Int = if (primaryColor().isLightColor()) Color.BLACK else Color.WHITE
fun backgroundColor(context: Context): Int = attributeColor(context, android.R.attr.colorBackground, Color.WHITE)
@JvmName("backgroundColorExt") fun Context.backgroundColor(): Int = backgroundColor(this)
fun Fragment.backgroundColor(): Int = backgroundColor(requireContext())
fun primaryTextColor(context: Context?): Int = context?.let { attributeColor(it, android.R.attr.textColorPrimary, Color.BLACK) } ?: Color.BLACK
@JvmName("primaryTextColorExt") fun Context.primaryTextColor(): Int = primaryTextColor(this)
fun Context.secondaryTextColor(): Int = attributeColor(this, android.R.attr.textColorSecondary, Color.GRAY)
fun themeColor(context: Context): Int = primaryColor(context)
fun Fragment.themeColor(): Int = primaryColor(requireContext())
fun iconColor(context: Context): Int = context.colorIconActive
@JvmName("iconColorOf") fun Context.iconColor(): Int = colorIconActive

/** Whether [this] colour is light enough to need dark text. */
fun Int.isLightColor(): Boolean =
    (0.299 * Color.red(this) + 0.587 * Color.green(this) + 0.114 * Color.blue(this)) / 255 > 0.6
@JvmName("isLightColorOf") fun isLightColor(color: Int): Boolean = color.isLightColor()

/** "#RRGGBB" of this colour. */
val Int.hex: String get() = String.format("#%06X", this and 0xFFFFFF)
fun hex(color: Int): String = color.hex
@JvmName("hexOf") fun Int.hex(): String = hex

fun isDarkTheme(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
fun isDarkTheme(fragment: Fragment): Boolean = isDarkTheme(fragment.requireContext())
val Fragment.isDarkTheme: Boolean @JvmName("isDarkThemeNow") get() = isDarkTheme(this)
fun isDarkTheme(): Boolean = appContext?.let { isDarkTheme(it) } ?: false

fun drawable(context: Context, resId: Int): Drawable = requireNotNull(context.getDrawable(resId))
@JvmName("drawableExt") fun Context.drawable(resId: Int): Drawable? = this.getDrawable(resId)

/** Width of the display in px. */
fun getDisplayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

/** Height of the status bar in px (0 when the platform gives none). */
fun statusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

/** The colour of theme attribute [attr]. */
fun colorFromAttr(context: Context, attr: Int): Int = attributeColor(context, attr, 0)

/** Raises [appBar] above the content ([level] x 4dp) when [elevated], else lays it flat. */
fun adjustElevation(appBar: com.google.android.material.appbar.AppBarLayout, elevated: Boolean, level: Int) {
    appBar.elevation = if (elevated) level * 4 * appBar.resources.displayMetrics.density else 0f
}

/** The id of resource [name] of [type] ("string", "drawable"...), 0 when there is none. */
@JvmName("resourceIdByName") fun resourceByName(name: String, type: String): Int = name.resourceByName(type)

// Resource helpers of the format search (SearchableTemplates).

/** The string resource named [key] (a format's name_key), or "" when there is none. */
fun getString(key: String): String = getStringByKey(key)
