package model

import com.google.gson.annotations.SerializedName

/**
 * An account or page that scheduled posts go to: the [app] it posts through, the network's id
 * and name for it, and the token that authorizes posting ([expires] in seconds, 0 for never).
 */
class SocialTarget(
    @Transient val app: com.dorderio.app.utilities.App = com.dorderio.app.utilities.App.THIS,
    @SerializedName("id") val pageId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("picture") val picture: String? = null,
    @SerializedName("network") val networkName: String = "",
    @SerializedName("token") val accessToken: String? = null,
    @SerializedName("secret") val secret: String? = null,
    @SerializedName("expires") val expires: Long = 0L,
    @SerializedName("is_page") val isPage: Boolean = false
) {
    /** The user the target belongs to on its network (its id) */
    val userId: String get() = pageId

    override fun equals(other: Any?): Boolean = other is SocialTarget && other.pageId == pageId && other.networkName == networkName

    override fun hashCode(): Int = pageId.hashCode() * 31 + networkName.hashCode()
}
