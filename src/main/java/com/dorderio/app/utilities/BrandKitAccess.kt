package com.dorderio.app.utilities

import android.graphics.Color
import com.google.gson.Gson
import types.ColorListType
import java.util.Locale

// Brand-kit plan checks and the colour and font-name helpers of the brand-kit screens.
// The checks grant nothing of their own: they rest on the plan the server reported.

/** The brand kit is a premium feature */
fun hasBrandKitAccess(): Boolean = canUsePremium()

val isBrandKitUnlocked: Boolean get() = hasBrandKitAccess()

/** Signed-in users have a brand kit (its fonts are loaded for them) */
val isBrandKitEnabled: Boolean get() = isSignedIn()

private const val RECENT_COLORS = "userPrefsKeyRecentColors"
private const val MAX_RECENT_COLORS = 24

/** The colours picked last, newest first */
fun recentColors(): MutableList<Int> =
    usagePrefs.getString(RECENT_COLORS, null)?.let { Gson().fromJson<List<Int>>(it, ColorListType().type)?.toMutableList() } ?: mutableListOf()

/** Puts [color] first in the recent colours (once) */
fun addRecentColor(color: Int) {
    val list = recentColors()
    list.remove(color)
    list.add(0, color)
    usagePrefs.edit().putString(RECENT_COLORS, Gson().toJson(list.take(MAX_RECENT_COLORS))).apply()
}

fun addToRecentColors(color: Int) = addRecentColor(color)

/** The colour as the kit stores it: opaque */
fun normalizedColor(color: Int): Int = color or 0xFF000000.toInt()

fun Int.toColor(): Color = Color.valueOf(this)

private val weights = mapOf("100" to "Thin", "200" to "Extra Light", "300" to "Light", "400" to "Regular", "500" to "Medium",
    "600" to "Semi Bold", "700" to "Bold", "800" to "Extra Bold", "900" to "Black")

/**
 * The style of a font file or Google variant: "…/Roboto-BoldItalic.ttf" gives "bolditalic",
 * "700italic" stays; a file without a style gives "regular".
 */
fun String?.toFontStyle(): String {
    val name = (this ?: "").substringAfterLast('/').substringBeforeLast('.')
    val style = if (name.contains('-')) name.substringAfterLast('-') else if (name.firstOrNull()?.isDigit() == true || name.equals("italic", true) || name.equals("regular", true)) name else ""
    return style.lowercase(Locale.ROOT).ifEmpty { "regular" }
}

/** A style as users read it: "bolditalic" and "700italic" give "Bold Italic", "regular" "Regular" */
fun String.toFontStyleName(): String {
    val s = lowercase(Locale.ROOT)
    val italic = s.endsWith("italic") && s != "italic"
    val base = if (italic) s.removeSuffix("italic") else s
    val weight = weights[base] ?: weights.values.firstOrNull { it.replace(" ", "").equals(base, true) }
        ?: base.replaceFirstChar { it.uppercase() }
    return when {
        s == "italic" -> "Italic"
        italic && (weight == "Regular" || base.isEmpty()) -> "Italic"
        italic -> "$weight Italic"
        else -> weight
    }
}

/** The family and style of an uploaded font file's name: "Open Sans-BoldItalic.ttf" gives ("Open Sans", "Bold Italic") */
fun String.toFontFamilyAndStyle(): Pair<String, String> {
    val name = substringAfterLast('/').substringBeforeLast('.')
    val family = if (name.contains('-')) name.substringBeforeLast('-') else name
    return family to name.toFontStyle().toFontStyleName()
}

/** The user's e-mail address is validated (brand-kit work needs it once signed in) */
fun isAccountVerified(): Boolean = userPrefs.getBoolean("validated", false)

/** Asks the user to validate their e-mail address first */
fun promptAccountVerification(fragment: androidx.fragment.app.Fragment) {
    val activity = fragment.activity ?: return
    android.app.AlertDialog.Builder(activity)
        .setMessage(com.dorderio.menus.R.string.validate_your_email)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

/** Videos are added without offering the editor apps first */
fun shouldSkipVideoEditing(): Boolean = usagePrefs.getBoolean("prefsKeySkipVideoEditing", false)

/** Opens [app] at [path] (a redirect path such as "/add-video?company=1") */
fun android.app.Activity.openInApp(app: App, path: String) {
    val intent = packageManager.getLaunchIntentForPackage(app.packageName) ?: return offerAppInstall(app.packageName, path)
    startActivity(intent.putExtra("redirect", path).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Offers the store page of [packageName]; [reason] is what the app is wanted for */
fun android.app.Activity.offerAppInstall(packageName: String, reason: String) {
    Analytics.track("Offer app install", mapOf("package" to packageName, "reason" to reason))
    val store = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=$packageName"))
    try {
        startActivity(store)
    } catch (e: android.content.ActivityNotFoundException) {
        startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

/** The processing of picked media (videos) that runs in the background; processing steps stop once it is cancelled */
object MediaProcessor {
    @Volatile
    var cancelled = false
        private set

    fun cancel() {
        cancelled = true
    }
}

/**
 * What any screen's activity does with an event its screen does not handle itself: a change of plan
 * or profile redraws the activity's menu (its items depend on them). True when the event was used.
 */
fun handleEvent(activity: com.dorderio.core.activity.ToolbarActivity, event: com.dorderio.app.model.Event): Boolean = when (event.name) {
    "cmdNotifyProUnlocked", "cmdNotifyProfileChanged" -> { activity.invalidateOptionsMenu(); true }
    else -> false
}
