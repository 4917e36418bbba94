/*
 * Adds the unlock response's HTTP status and result to a feedback payload.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

internal class RolesResultCallback(
    private val unlockResult: ApiResponse<Any>
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        it.put("roles_http_status", unlockResult.httpStatus)

        // A JSONObject result is narrowed to its roles array, or stored whole without one; any
        // other result is stored as its string, and a null result passes null, which org.json's
        // put treats as removing the key.
        unlockResult.data.let { data ->
            if (data is JSONObject)
                it.put("roles_http_result", data.optJSONArray("roles") ?: unlockResult.data)
            else
                it.put("roles_http_result", data?.toString())
        }
    }
}
