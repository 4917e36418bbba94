package features

import com.dorderio.app.Dorderio

/** Feature switches from the server configuration ("features"); a feature not named there is on. */
object FeatureFlags {
    fun isEnabled(name: String): Boolean = Dorderio.config?.optJSONObject("features")?.optBoolean(name, true) ?: true
}
