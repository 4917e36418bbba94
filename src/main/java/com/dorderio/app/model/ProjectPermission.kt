package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * One collaborator's access to a project ("design permission" on the server). A collaborator
 * with an "admin" or "edit" permission may edit the design; "view" may only look at it. The
 * permission counts once the collaborator has accepted it ([isApproved]).
 */
class ProjectPermission(
    @SerializedName("id") var id: Long = 0L,
    @SerializedName(value = "user", alternate = ["user_id"]) var userId: Long = 0L,
    @SerializedName(value = "design", alternate = ["design_id"]) var projectId: Long = 0L,
    @SerializedName("permission") var permission: String = PERMISSION_EDIT,
    @SerializedName("is_approved") var isApproved: Boolean = true
) {
    val isAdmin: Boolean get() = permission == PERMISSION_ADMIN

    /** Admins and editors may change the design */
    val canEdit: Boolean get() = isApproved && (permission == PERMISSION_ADMIN || permission == PERMISSION_EDIT)

    override fun equals(other: Any?): Boolean =
        other is ProjectPermission && (if (id != 0L && other.id != 0L) other.id == id else other.userId == userId && other.projectId == projectId)

    override fun hashCode(): Int = userId.hashCode()

    companion object {
        const val PERMISSION_ADMIN = "admin"
        const val PERMISSION_EDIT = "edit"
        const val PERMISSION_VIEW = "view"
    }
}
