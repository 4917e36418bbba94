package u

import com.google.gson.annotations.SerializedName

/**
 * A notification of the user's feed: who did what ([action], [type]: "USER", "doc" ...) to which
 * project or user, and whether it asks something of the user (a follow request).
 */
class NotificationItem(
    @SerializedName("type") val type: String? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("target_user_id") val targetUserId: String? = null,
    @SerializedName("target_user_name") val targetUserName: String = "",
    @SerializedName("project_id") val projectId: String? = null,
    @SerializedName("project_name") val projectName: String = "",
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("link") val link: String? = null,
    @SerializedName("is_contributor") val isContributor: Boolean = false,
    @SerializedName("is_friend_request") val isFriendRequest: Boolean = false,
    @SerializedName("requires_action") val requiresAction: Boolean = false,
    @SerializedName("request_id") val requestId: String? = null,
    @SerializedName("auth_key") val authKey: String? = null,
    /** Not yet marked viewed (the server clears it once the user saw the inbox). */
    @SerializedName("isNew") val isNew: Boolean = true
)
