package com.dorderio.app

import android.app.Activity
import android.app.Application
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.portLegacyPreferences
import com.dorderio.core.base.appContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

/**
 * The Application class (named by the manifest). It sets the app context the core helpers read,
 * installs Config's hooks and the activity lifecycle listener, and holds the process-wide state
 * the screens share through the companion.
 */
class Dorderio : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = this

        // Config's hooks and the activity lifecycle listener join the build with the core and
        // landing classes they need; until then they are looked up by name, so the application
        // class itself never waits for them.
        runCatching { Class.forName("com.dorderio.app.AppHooks").getMethod("install", Application::class.java).invoke(null, this) }
        (runCatching { Class.forName("com.dorderio.app.ActivityLifecycleListener").getDeclaredConstructor().newInstance() }
            .getOrNull() as? ActivityLifecycleCallbacks)?.let { registerActivityLifecycleCallbacks(it) }

        // Ports the preferences an older version of the app left (and records this version).
        runCatching { portLegacyPreferences() }.onFailure { Analytics.log("Legacy preferences not ported: $it", "#D32F2F") }
        Analytics.log("App created", "#0288D1")
    }

    companion object {
        lateinit var instance: Dorderio
            private set

        /** Server configuration (config.json), set when it has been fetched. */
        var config: JSONObject? = null
        fun config(): JSONObject? = config

        /** Remote configuration (pricing, wording): the server configuration's "remote_config" unless set. */
        var remoteConfig: JSONObject? = null
            get() = field ?: config?.optJSONObject("remote_config")
        fun remoteConfig(): JSONObject? = remoteConfig

        /** The units and standard sizes of the format creator, and the format picker's categories. */
        val sizeRepository by lazy { com.dorderio.app.model.SizeRepository() }
        val formatsRepository by lazy { com.dorderio.app.model.FormatsRepository() }

        /** The user's company as the server last reported it. */
        var company: JSONObject? = null

        var notificationCount = 0
        var newNotificationCount = 0
            set(value) {
                field = value
                notificationCount = value
            }

        var waitingForLanding = false
        var pendingLanding: (() -> Unit)? = null
        var pendingSignIn = false
        var pendingSignInData: Any? = null
        var pendingAction: ((Activity) -> Unit)? = null
        var pendingActivityAction: ((Activity) -> Unit)? = null

        const val templateLimit = 200
        const val maxPhotosPerGrid = 500

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}
