package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** One user's access to a project, as the project JSON lists it */
class Permission(
    @SerializedName("id") var id: Long = 0L,
    @SerializedName("user_id") var userId: Long = 0L,
    @SerializedName("permission") var permission: String = "",
    @SerializedName("is_approved") var isApproved: Boolean = false
) {
    val canEdit: Boolean get() = permission == "admin" || permission == "edit"
}
