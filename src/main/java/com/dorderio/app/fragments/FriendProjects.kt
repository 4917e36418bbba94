package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.model.ListItem

/**
 * Another user's projects (Screen.FRIEND_PROJECTS, shown by ProfileActivity for the user in the
 * "itemId" argument): read only, cached per user, nothing opens for editing.
 */
class FriendProjects : UserProjects() {

    override val screen: Screen get() = Screen.FRIEND_PROJECTS

    override val showFab: Boolean get() = false

    override val via: String get() = "profile"

    /** The user whose projects are shown. */
    val friendId: Long get() = arguments?.getLong("itemId") ?: 0L

    override fun currentDataKey() = "${Screen.FRIEND_PROJECTS.name}_$friendId"

    override fun listEndpoint(folder: Long) = "users/$friendId/designs?limit=100&first=0"

    override fun onCellPress(position: Int, project: ListItem): Boolean = false
}
