/*
 * Gathers the app's usage checks as static helpers of one object for Java and Kotlin callers. Plan
 * and sign-in checks forward to the package-level functions of UserState.kt, and workspace lookups
 * read currentCompany(). Every feature switch goes through feature(), so a switch the server
 * config leaves out counts as on.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.Dorderio
import com.dorderio.core.util.isOnline
import java.util.Locale

/**
 * The usage helpers under the class name their callers use (`UsageKt.isPro()` from Kotlin and
 * Java alike). Feature switches come from the server configuration; plan checks are the ones of
 * UserState.kt.
 */
object UsageKt {
    /**
     * Falls back to true at each missing step: no config, no "features" object, or no entry for
     * name. So feature("share") stays true until the server sends "share": false.
     */
    private fun feature(name: String): Boolean =
        Dorderio.config?.optJSONObject("features")?.optBoolean(name, true) ?: true

    /**
     * The package name is written out on these calls because an unqualified call here would
     * resolve to this object's own member and call itself forever.
     */
    @JvmStatic fun isSignedIn() = com.dorderio.app.utilities.isSignedIn()
    @JvmStatic fun isLoggedIn() = com.dorderio.app.utilities.isLoggedIn()
    @JvmStatic fun isPro() = com.dorderio.app.utilities.isPro()
    @JvmStatic fun isRestrictedUser() = com.dorderio.app.utilities.isRestrictedUser()
    @JvmStatic fun hasPlusOrHigherPlan() = isProPlus
    /** The full template catalog is a plan feature. */
    @JvmStatic fun hasFullCatalog() = com.dorderio.app.utilities.isPro()
    /** A customization trial the server granted to the company. */
    @JvmStatic fun inCustomizationTrial() =
        currentCompany()?.json?.optJSONObject("company_customization")?.optBoolean("trial") == true

    @JvmStatic fun getPrefs(): SharedPreferences = usagePrefs
    @JvmStatic fun userPrefs(): SharedPreferences = com.dorderio.app.utilities.userPrefs
    @JvmStatic fun isOffline(context: Context?) = !isOnline(context)
    @JvmStatic fun getAppLocale(): Locale = Locale.getDefault()

    @JvmStatic fun company(): Company? = currentCompany()
    /**
     * A company without a "key" entry, or with an empty one, yields "dorderio", and so does having
     * no company at all.
     */
    @JvmStatic fun companyKey(): String = currentCompany()?.json?.optString("key").orEmpty().ifEmpty { "dorderio" }
    @JvmStatic fun hasWorkspace() = currentCompany() != null

    @JvmStatic fun hasCampaigns() = feature("campaigns")
    @JvmStatic fun canManageFormats() = feature("manage_formats")
    @JvmStatic fun usesGridTemplates() = feature("grid_templates")
    @JvmStatic fun supportsPrinting() = feature("printing")
    /**
     * These checks are inverted: with the flag missing, feature() gives true, so they return false
     * and the setting or list stays shown.
     */
    @JvmStatic fun hidesFormatSettings() = !feature("format_settings")
    @JvmStatic fun hidesPreviousUploads() = !feature("previous_uploads")
    @JvmStatic fun getConfig() = PickerConfig
    @JvmStatic fun hasPlaceholders() = feature("placeholders")
    /**
     * This line and the next ask the same "free_paper_size" switch.
     */
    @JvmStatic fun requiresPaperSize() = !feature("free_paper_size")
    @JvmStatic fun usesFixedPaperSizes() = !feature("free_paper_size")
    @JvmStatic fun videoEditorEnabled() = feature("video_editor")
    @JvmStatic fun shareEnabled() = feature("share")
    @JvmStatic fun pdfEditorEnabled() = feature("pdf_editor")
    @JvmStatic fun imagesEnabled() = feature("images")
    @JvmStatic fun fluerEnabled() = feature("fluer")
    @JvmStatic fun convertEnabled() = feature("convert")
    @JvmStatic fun backgroundRemoverEnabled() = feature("background_remover")
    @JvmStatic fun annotationEnabled() = feature("annotation")
    @JvmStatic fun animationEnabled() = feature("animation")
    @JvmStatic fun aiWriteEnabled() = feature("ai_write")
    @JvmStatic fun aiImageEnabled() = feature("ai_image")
}
