/*
 * Callback for picking media for a video project, holding the UserProjects screen weakly so it
 * does nothing once the screen is gone. After hiding any heavy-processing dialog and progress, it
 * saves and opens the video or reports why none arrived.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

internal class MediaSelectedHandler(
    private val fragmentRef: WeakReference<UserProjects>,
    private val heavyProcessing: Ref.BooleanRef
) : (VideoProject?, Throwable?) -> Unit {

    override fun invoke(video: VideoProject?, error: Throwable?) {
        fragmentRef.get()?.let { userProjects ->
            if (heavyProcessing.element) {
                // The dismiss listener is detached first so hiding the dialog does not run it.
                userProjects.progressDialog?.setOnDismissListener(null)
                userProjects.hideProgress()
            }

            userProjects.setProgressVisibility(View.GONE)

            // A video wins over any error; an IOException gets the missing-file message, other
            // errors a generic one, and neither means cancelled.
            when {
                video != null -> {
                    userProjects.updateOrInsertProject(video, true)
                    userProjects.openProject(video)
                }
                error is IOException -> userProjects.toast(R.string.the_selected_file_seems_to_be_missing)
                error != null -> showError(userProjects.lifecycleActivity)
                else -> userProjects.toast(R.string.request_cancelled)
            }
        }
    }
}
