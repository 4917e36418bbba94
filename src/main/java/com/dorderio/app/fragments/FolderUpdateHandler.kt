/*
 * Handles the reply to a project-folder change: the JSON body is parsed into a page, appended to
 * the cached folder list and saved, and a cmdUpdateProjectFolders event is posted. A null page
 * shows an error toast; progress is hidden in both cases.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.saveFolders
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.userId
import com.dorderio.core.util.fromJson
import common.PageTypeToken
import keys.ScreenKeys
import com.dorderio.app.network.AnyApiResponse as ApiResponse
import org.json.JSONObject

internal class FolderUpdateHandler(
    private val update: ProjectFolderUpdate
) : (ApiResponse) -> Unit {

    override fun invoke(result: ApiResponse) {
        val page = result.body.let { it as JSONObject? }?.toString()?.let { it.fromJson(PageTypeToken()) }

        if (page != null) {
            // A nonzero folderId selects the Folder_ key of the folder the screen has open; zero
            // selects this user's top-level folders key.
            val key = update.folderId.let { folderId ->
                if (folderId != 0L)
                    "Folder_${ScreenKeys.forScreen(Screen.PROJECT_FOLDERS)}_${userId()}_${update.userProjects.currentFolderId()}"
                else
                    "${ScreenKeys.forScreen(Screen.PROJECT_FOLDERS)}_${userId()}"
            }
            // With no list cached under the key, nothing is appended or saved.
            Cache.folders[key]?.let { folders ->
                folders += page

                saveFolders(key, folders)
            }

            Event(
                "cmdUpdateProjectFolders",
                senderId = update.userProjects.hashCode(),
                obj = if (update.dataKey == update.userProjects.currentDataKey()) page else null
            ).send(0L)
        } else
            update.userProjects.toastError()

        update.userProjects.setProgressVisibility(View.GONE)
    }
}
