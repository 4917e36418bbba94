/*
 * Matches JSON entries whose "user" value equals currentUserId; a missing value reads as 0.
 */
package com.dorderio.app.model

import org.json.JSONObject

class CollaborationPermissionMatcher(val currentUserId: Long) : (JSONObject) -> Boolean {
    override fun invoke(it: JSONObject): Boolean {
        return it.optLong("user") == currentUserId
    }
}
