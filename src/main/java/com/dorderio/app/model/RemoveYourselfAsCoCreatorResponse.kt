package com.dorderio.app.model

import com.dorderio.app.network.AnyApiResponse

/**
 * The answer to the legacy "remove yourself as co-creator" request of [outer]: handled as the table
 * view's removal (progress hidden, the project dropped from the caches on success).
 */
class RemoveYourselfAsCoCreatorResponse(private val outer: RemoveYourselfAsCoCreatorCallback) : (AnyApiResponse) -> Unit {
    override fun invoke(response: AnyApiResponse) =
        RemoveYourselfAsCoCreatorAndFromTableView(outer.project, outer.activity).invoke(response)
}
