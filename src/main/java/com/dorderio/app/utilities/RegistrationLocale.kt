package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Country
import com.dorderio.app.model.Language
import com.dorderio.core.base.prefs
import java.util.Locale
import java.util.TimeZone

/*
 * Language, country and consent of the registration form.
 */

private val gdprCountries = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
    "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH")

/** Whether consent boxes are pre-set from the country (server configuration `guess_consent`, on by default). */
val guessConsent: Boolean get() = Dorderio.config?.optBoolean("guess_consent", true) ?: true

/** Whether this country code is one where the GDPR applies. */
fun String.isGdprCountry(): Boolean = uppercase(Locale.ROOT) in gdprCountries

/** The device's language and country codes. */
fun Context.fetchLanguageAndCountry(callback: (languageCode: String, countryCode: String) -> Unit) {
    val locale = resources.configuration.locales[0] ?: Locale.getDefault()
    callback(locale.language, locale.country)
}

/** The languages the app offers: those the server's languages.json listed, else English. */
fun supportedLanguages(): List<String> =
    (prefs().getStringSet("prefsKeySupportedLanguages", null)?.sorted()).takeUnless { it.isNullOrEmpty() } ?: listOf("en")

/** The Language of [code]; with [supportedOnly] a language the app does not offer becomes the first offered one. */
fun Context.fetchLanguage(code: String, supportedOnly: Boolean = false, callback: (Language) -> Unit) {
    val supported = supportedLanguages()
    val chosen = if (!supportedOnly || code in supported) code else supported.first()
    val locale = Locale.forLanguageTag(chosen)
    callback(Language(chosen, locale.getDisplayName(locale)))
}

/** The Country of [code]. */
fun Context.fetchCountry(code: String, callback: (Country) -> Unit) =
    callback(Country(code.uppercase(Locale.ROOT), Locale("", code).displayCountry))

/** Whether the GDPR may apply to this user: the device's country or time zone is in Europe. */
fun Context.checkGdprMayApply(callback: (Boolean) -> Unit) {
    val country = (resources.configuration.locales[0] ?: Locale.getDefault()).country
    callback(country.isGdprCountry() || TimeZone.getDefault().id.startsWith("Europe/"))
}
