/*
 * Response handler for server deletion. It hides the progress indicator, then treats only status
 * 204 as success by showing the "finished" toast and removing the project from the activity's
 * cache. Any other status shows the default error.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.showDefaultError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.app.network.AnyApiResponse as Response

class DeleteProjectOnServerAndFromFeedResult(private val project: Project, private val activity: ToolbarActivity) : (Response) -> Unit {
    override fun invoke(result: Response) {
        activity.hideProgress()

        if (result.status == 204) {
            activity.toast(R.string.finished)
            activity.deleteFromCache(project)
        } else
            activity.showDefaultError()
    }
}
