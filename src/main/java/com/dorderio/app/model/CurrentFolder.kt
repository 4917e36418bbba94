package com.dorderio.app.model

/** The project folder the user has open; new designs go into it (0 is the root) */
object CurrentFolder {
    @Volatile
    private var folderId: Long = 0L

    fun id(): Long = folderId

    fun set(id: Long) {
        folderId = id
    }
}
