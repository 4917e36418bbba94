package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A member of a company (workspace), or an invitation to one that is still pending ([status]
 * set, not [isAccepted]).
 */
class TeamMember(
    @SerializedName("id") var membershipId: Long = 0L,
    @SerializedName("company") var companyId: Long = 0L,
    @SerializedName("user") var userId: Long? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("email") var email: String? = null,
    @SerializedName("avatar_url") var avatarUrl: String? = null,
    @SerializedName("is_accepted") var isAccepted: Boolean = false,
    @SerializedName("status") var status: String? = null
) {
    /** The member's permission on [project], null when it is not shared with them */
    fun permissionFor(project: Project?): ProjectPermission? {
        val id = userId ?: return null
        return project?.permissions?.firstOrNull { it.userId == id }
    }

    override fun equals(other: Any?): Boolean = other is TeamMember && other.membershipId == membershipId && other.companyId == companyId

    override fun hashCode(): Int = membershipId.hashCode()
}
