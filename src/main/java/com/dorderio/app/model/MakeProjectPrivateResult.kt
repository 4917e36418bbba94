/*
 * Response handler for a privacy change. It hides progress first. On status 200 it clears both
 * isPublic and teamShared and writes the project back to the activity's cache. Any other status
 * shows the could-not-change-privacy error.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.showError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.app.network.AnyApiResponse as Response

class MakeProjectPrivateResult(val project: Project, private val activity: ToolbarActivity) : (Response) -> Unit {
    override fun invoke(result: Response) {
        activity.hideProgress()

        if (result.status == 200) {
            activity.toast(R.string.finished)
            project.isPublic = false
            project.teamShared = false
            activity.updateInCache(project)
        } else
            activity.showError(R.string.could_not_change_privacy)
    }
}
