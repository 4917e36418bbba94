package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.base.prefs as defaultPrefs
import java.util.Locale

/*
 * Feature and plan checks of the screens (stock media, brand kit, tools). Plans come from the
 * server-reported roles (UserState.kt); the switches from the server configuration.
 */

private fun configFlag(name: String): Boolean = Dorderio.config?.optJSONObject("features")?.optBoolean(name, true) ?: true

/** Premium templates and elements are usable. */
@get:JvmName("isPremiumValue")
val isPremium: Boolean get() = canUsePremium()
fun isPremium(): Boolean = isPremium

fun hasBrandKit(): Boolean = isBusinessAccount()
fun usesBrandKit(): Boolean = hasBrandKit()

/** Stock images are licensed through the plan (Shutterstock) rather than bought one by one. */
fun shutterstockEnabled(): Boolean = configFlag("shutterstock")
fun usesShutterstock(): Boolean = shutterstockEnabled() && isProPlus
fun showsStockImageCount(): Boolean = shutterstockEnabled()

/** Millions of stock images the plan includes (the Pro Plus figure for [forBusiness]). */
fun stockImageMillions(forBusiness: Boolean = false): Int =
    Dorderio.config?.optJSONObject("shutterstock")?.optInt(if (forBusiness) "million_images_included_in_business" else "million_images_included_in_pro_plus") ?: 0
val stockImageMillions: Int get() = stockImageMillions()

/** The brand kit in use is the company's (not the user's own). */
fun usesCompanyAssets(): Boolean = defaultPrefs().isFlagSet("prefsKeyUsesCompanyAssets")
fun setUsesCompanyAssets(company: Boolean) {
    defaultPrefs().edit().putBoolean("prefsKeyUsesCompanyAssets", company).apply()
}

fun advancedToolsEnabled(): Boolean = configFlag("advanced_tools")
val advancedToolsEnabled: Boolean get() = advancedToolsEnabled()
fun showVideoEditorTool(): Boolean = configFlag("video_editor")
fun showRemoveBackgroundTool(): Boolean = configFlag("background_remover")
fun showPdfEditorTool(): Boolean = configFlag("pdf_editor")

/** What the user's company admin allows (all, when the server reported no restrictions). */
fun isAllowed(permission: String): Boolean = !isRestrictedUser() || hasRole(permission)

/** The user's company id as the server reported it (null without a company). */
val userCompanyId: Long? get() = currentCompany()?.id?.takeIf { it != 0L }
fun userCompanyId(): Long? = userCompanyId

fun userCountryCode(): String = defaultPrefs().getString("country_id", null)?.removeSurrounding("\"").orEmpty().ifEmpty { Locale.getDefault().country }
val userLanguageCode: String get() = userLocale.toLanguageCode()
fun userDisplayName(): String = listOf(givenName, defaultPrefs().getString("user_last_name", null).orEmpty()).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { userEmail }
val appLocale: Locale get() = userLocale
fun appLocale(): Locale = appLocale

/** This build is not a micro app. */
val microApp: MicroApp? get() = null
fun microApp(): MicroApp? = microApp
fun currentMicroApp(): MicroApp? = microApp

/** Whether the user's company admin allows [permission]. */
fun hasPermission(permission: String): Boolean = isAllowed(permission)
