/*
 * Response handler for the delete request. It hides progress and succeeds only when the response
 * data is a JSONObject whose "success" flag is true, then toasts finished and removes the project
 * from the cache. Null data or a false or missing flag shows the default error.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.showDefaultError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.app.network.AnyApiResponse as Response
import org.json.JSONObject

class RemoveYourselfAsCoCreatorAndFromTableView(
    private val project: Project,
    private val activity: ToolbarActivity
) : (Response) -> Unit {
    override fun invoke(result: Response) {
        activity.hideProgress()

        if ((result.data as JSONObject?)?.optBoolean("success") == true) {
            activity.toast(R.string.finished)
            activity.deleteFromCache(project)
        } else
            activity.showDefaultError()
    }
}
