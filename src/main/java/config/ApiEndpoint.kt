package config

import android.net.Uri
import com.dorderio.core.base.appContext
import com.dorderio.core.base.prefs

/**
 * The hosts the app talks to. Every base URL is derived from one root: the environment override
 * (preference `prefsKeyEnvironmentOverride`, else the system property `dorderio.server`), or the
 * production root when neither is set. A root ends with `/`, and so does every base URL made from
 * it. Hosts that the code names outside this class reach the override through
 * com.dorderio.app.network.HostRouting.
 */
object ApiEndpoint {
    const val OVERRIDE_PREF = "prefsKeyEnvironmentOverride"
    const val OVERRIDE_PROPERTY = "dorderio.server"

    private const val PRODUCTION_ROOT = "https://app.example/"

    /** One backend environment; callers reach it as `current`, `active`, `main` or `DEFAULT`. */
    class Environment internal constructor() {
        fun apiUrl() = ApiEndpoint.apiUrl()
        fun brandApiUrl() = apiUrl()
        fun webUrl() = root() + "web/"
        fun customWebUrl() = root() + "custom/"
        fun url() = apiUrl()
        fun baseUrl() = apiUrl()
        fun displayName() = if (isProduction) "Dorderio" else "Dorderio (${Uri.parse(root()).authority})"
        val base: String get() = webUrl()
        val path: String get() = apiUrl()
        fun get() = root()
    }

    /** The override root, or null when the app talks to production. */
    fun override(): String? {
        val pref = try {
            if (appContext != null) prefs().getString(OVERRIDE_PREF, null) else null
        } catch (t: Throwable) {
            null
        }
        return (pref?.takeIf { it.isNotBlank() } ?: System.getProperty(OVERRIDE_PROPERTY)?.takeIf { it.isNotBlank() })
            ?.let { if (it.endsWith("/")) it else "$it/" }
    }

    fun root(): String = override() ?: PRODUCTION_ROOT

    val hasOverride: Boolean get() = override() != null

    /** A QA server is an override that is not on this machine. */
    val isQa: Boolean get() = override()?.let { Uri.parse(it).host !in listOf("127.0.0.1", "localhost", "10.0.2.2") } ?: false
    val isTesting: Boolean get() = hasOverride
    val isStaging: Boolean get() = false
    val isProduction: Boolean get() = !isTesting && !isStaging
    val isLive: Boolean get() = isProduction
    val live: Boolean get() = isProduction
    val release: Boolean get() = isProduction

    val current = Environment()
    val active get() = current
    val main get() = current
    val DEFAULT get() = current
    val web get() = current
    val API get() = current
    val TEMPLATES get() = current

    /** The main app host: legacy endpoints (`inkive/...`, `upload`, `resetpassword` ...). */
    fun defaultEnv(): String = root()
    fun primaryUrl(): String = root()
    /** The business API: companies, designs, templates, payments, marketplace search. */
    fun apiUrl(): String = root() + "api/"
    fun url(): String = apiUrl()
    fun baseUrl(): String = apiUrl()
    fun googleApisUrl(): String = root() + "google/"
    fun authUrl(): String = root() + "auth/"
    fun secondaryAuthUrl(): String = root() + "auth2/"
    fun weBrandUrl(): String = root() + "webrand/status"
    fun setupInfoUrl(): String = root() + "web/setup"

    /** Where uploaded files are served from (no trailing slash). */
    val baseUrl: String get() = root() + "files"

    /** The S3 bucket that signed uploads go to. */
    val bucket: String get() = if (isProduction) "dorderio-uploads" else "dorderio-uploads-test"
}
