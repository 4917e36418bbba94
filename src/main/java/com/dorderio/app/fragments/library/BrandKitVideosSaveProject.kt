/*
 * Dialog button action that saves the given video project into the folder id captured at
 * construction, ignoring the dialog it receives.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.model.VideoProject

internal class BrandKitVideosSaveProject(
    private val videos: BrandKitVideos,
    private val project: VideoProject,
    private val folderId: Long
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        videos.saveProject(project,folderId)
    }
}
