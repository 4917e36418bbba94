package com.dorderio.app.utilities

import android.app.Activity
import android.os.Bundle
import com.dorderio.core.util.toast
import com.facebook.GraphResponse
import org.json.JSONArray
import org.json.JSONObject

/** A screen that connects a social network account for scheduled posting (Facebook pages). */
interface SocialNetworkAuthenticator {
    /** Receives the app's events (EventBus) while its screen is started. */
    fun onEventMainThread(event: com.dorderio.app.model.Event) {}

    /** The pages the user may post to, once fetched. */
    var pages: List<Any>?

    fun currentActivity(): Activity?

    fun setProgressVisibility(visibility: Int)
}

/** Turns one entry of Graph's me/accounts into a page the user may post to, or null. */
class PageCollector(private val tokenExpirationMillis: Long) : (JSONObject) -> JSONObject? {
    override fun invoke(page: JSONObject): JSONObject? {
        val tasks = page.optJSONArray("tasks")
        val canPost = tasks == null || (0 until tasks.length()).any { tasks.optString(it) == "CREATE_CONTENT" }
        if (!canPost || page.optString("access_token").isEmpty()) return null
        return JSONObject(page.toString()).put("token_expiration", tokenExpirationMillis)
    }
}

/** Adds the pages [collector] accepts, in order. */
fun JSONArray.collectPages(into: MutableList<Any>, collector: (JSONObject) -> Any?) {
    for (i in 0 until length()) optJSONObject(i)?.let(collector)?.let { into += it }
}

/** Whether Graph answered with an error; the error is shown to the user. */
fun GraphResponse.hasError(activity: Activity?): Boolean {
    val e = error ?: return false
    activity?.toast(e.errorMessage ?: "Facebook error ${e.requestStatusCode}")
    return true
}

/** Whether every requested permission was accepted. */
fun Set<String>.hasAllPermissions(accepted: Collection<String>?): Boolean = accepted != null && accepted.containsAll(this)

/** The parameters of a Graph request. */
fun graphRequestParameters() = Bundle()
