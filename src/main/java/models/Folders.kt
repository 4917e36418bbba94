package models

import com.dorderio.app.model.CurrentFolder

/** The project folders */
object Folders {
    /** The folder the user has open (0 is the root) */
    fun currentFolderId(): Long = CurrentFolder.id()
}
