package com.dorderio.app.utilities

import android.content.Context
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.fromJson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.RequestCreator
import org.json.JSONObject
import pages.Page

/** Fetches design [projectId] (its numeric id) as the server has it; [cb] gets null when it could not be read. */
fun fetchProject(context: Context?, projectId: Long, cb: (Project?) -> Unit) {
    FirestarterK<JSONObject?>(context, "brand/companies/${companyId()}/designs/$projectId", env = config.ApiEndpoint.active.brandApiUrl()) { response ->
        cb(response.data?.toString().fromJson(object : TypeToken<Project>() {}))
    }
}

/**
 * Sets a thumbnail request of [page] up, tagged with [tag]. [fadeIn] marks a page image that was just
 * saved again: it skips the memory cache so the new image shows. [cornerRadius] (px) is left to the row's card.
 */
fun RequestCreator.setupImageRequest(page: Page, tag: Any, cornerRadius: Int, fadeIn: Boolean): RequestCreator {
    tag(tag)
    if (fadeIn) memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE)
    return this
}

/** Tells the user that something went wrong. */
fun Fragment.showErrorToast() = toastError()
