/*
 * Handles a token response. Without "delete_token" it only dismisses the progress indicator. With
 * it, it sends the "friends/unsetinkedself" form through FirestarterK, which reports to
 * RemoveYourselfAsCoCreatorResponse.
 */
package com.dorderio.app.model

import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.usageId
import com.dorderio.core.activity.ToolbarActivity
import okhttp3.FormBody
import org.json.JSONObject
import com.dorderio.app.network.ApiResponse as ApiResult

class RemoveYourselfAsCoCreatorCallback(
    val project: Project,
    val activity: ToolbarActivity
) : (ApiResult<out JSONObject>) -> Unit {
    override fun invoke(joToken: ApiResult<out JSONObject>) {
        // A null result also counts as missing the token, because the comparison with true fails.
        if (joToken.result?.has("delete_token") != true) {
            activity.dismissProgress()
        } else {
            FirestarterK<Any?>(
                activity,
                "friends/unsetinkedself",
                FormBody.Builder().apply {
                    add("inkive_id", project.encodedId)
                    add("id", "${usageId()}:2")
                    // The token value is the field name, sent with value "1"; a token "abc" adds
                    // abc=1.
                    add(joToken.result!!.getString("delete_token"), "1")
                }.build(),
                callback = RemoveYourselfAsCoCreatorResponse(this)
            )
        }
    }
}
