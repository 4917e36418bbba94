package config

import com.dorderio.core.base.appContext
import com.dorderio.menus.R
import upload.UploadConstants

/**
 * The app's brand names and the pages it links to. Web pages are made from the backend's web root
 * (config.ApiEndpoint), so they follow the environment override like every other host.
 */
object AppStrings {
    /** The same object, for the `instance` / `current` call sites. */
    @JvmField val instance: AppStrings = this
    @JvmField val current: AppStrings = this

    val appName: String get() = appContext?.getString(R.string.app_name) ?: "Dorderio Menus"
    fun appName(): String = appName

    /** The brand of the account (shared by the company's apps). */
    const val accountBrand = "Dorderio"

    val supportEmail: String get() = appContext?.getString(R.string.support_at_app_com) ?: "support@app.com"
    fun supportName(): String = "$accountBrand Support"

    /** The web page where a card (web) subscription is managed. */
    val manageSubscriptionPage: String get() = ApiEndpoint.current.webUrl() + "account/subscription"

    fun termsText(): String = ApiEndpoint.current.webUrl() + "terms"
    fun privacyText(): String = ApiEndpoint.current.webUrl() + "privacy"
    fun upsellUrl(): String = ApiEndpoint.current.webUrl() + "pricing"
    fun shutterstockLicenseUrl(): String = "https://www.shutterstock.com/license"

    /** The help centre's home page; null would hide the help-centre entry. */
    fun helpCenterUrl(): String? = "https://android-help.example/hc/"

    /** The Zendesk host; null means the default help host. */
    fun zendeskUrl(): String? = null

    fun maxTeamUsers(): Int = 10

    /**
     * Image hosts by bucket region (the last dot-separated part of a bucket), formatted with the bucket.
     * Buckets of another region are served by the backend's file host.
     */
    val bucketUrlFormats: Map<String, String> get() = mapOf(
        "singapore" to "https://%s.s3-ap-southeast-1.amazonaws.com",
        "virginia" to "https://%s.s3.amazonaws.com"
    ).withDefault { ApiEndpoint.baseUrl + "/%s" }

    const val downloadsFolder = "Download"

    val mimeTypesByExtension: Map<String?, String> get() = UploadConstants.mimeTypes
    val gifMimeTypes: Collection<String> = setOf("image/gif")
}
