/*
 * Dialog callback that passes its project and activity to Project.deleteOnServerAndFromFeed, the
 * same call DeleteProjectFromServerAndFeed makes.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity

class DeleteProjectLocalFromServerAndFeed(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        Project.deleteOnServerAndFromFeed(project, activity)
    }
}
