package services

import com.dorderio.app.Dorderio

/** The server's remote configuration ("remote_config" of the app configuration). */
object RemoteConfig {
    val current: Values get() = Values

    object Values {
        /** Keys of the campaigns this app designs; others are handed to the sibling app. Empty before the configuration loads. */
        fun supportedCampaignKeys(): List<String>? {
            val array = Dorderio.config?.optJSONObject("remote_config")?.optJSONArray("supported_campaign_keys") ?: return emptyList()
            return (0 until array.length()).map { array.optString(it) }
        }
    }
}
