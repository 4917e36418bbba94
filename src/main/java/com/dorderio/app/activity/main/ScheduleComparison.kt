package com.dorderio.app.activity.main

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.jsonBody
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.invalidateCache
import com.dorderio.core.util.logDebug
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import org.json.JSONArray
import org.json.JSONObject

fun Recycler<*>.notifyListChanged() = notifyAdapterDataSetChanged()

/** The list row that holds [v], when the click came from inside the list. */
fun RecyclerActivity<*>.getTabViewHolder(v: View): RecyclerView.ViewHolder? = recyclerView.findContainingViewHolder(v)

/** Logs the pages a screen is about to post again and hands them on. */
fun <T> track(pages: Array<T>): Array<T> = pages.also { logDebug("updateScheduledPosts: ${it.size} page(s)") }

/**
 * Asks the server to post [pages] (project id, page id, post ids) again with a new image of the design;
 * then the images of those posts are dropped from the cache and the schedule is told.
 */
fun ProjectScheduleComparisonActivity.updateScheduledPosts(vararg pages: Triple<String?, Long, Collection<String>>) {
    if (pages.isEmpty()) return
    val posts = scheduledPosts.filter { post -> pages.any { it.first == post.projectId && it.second == post.pageId } }
    val body = JSONObject().put("post_ids", JSONArray().apply { pages.forEach { page -> page.third.forEach { put(it) } } }).put("regenerate_image", "1")
    FirestarterK<Any>(applicationContext, "schedulepost/editpost", body.jsonBody()) {
        if (it.status == 200) {
            posts.forEach { post -> invalidateCache(post.designUrl); invalidateCache(post.postUrl) }
            Event("cmdPostScheduled").post(0L)
        }
    }
}

/** Runs [action] once the row's pending layout work is done. */
fun RecyclerViewHolder<*>.runDelayed(action: () -> Unit) { itemView.post(action) }

/** Loads [url] into [image] for this row, shaped by [modification]; [loaded] hears whether it succeeded. */
fun RecyclerViewHolder<*>.loadImage(url: String?, image: ImageView, target: Any?, modification: Recycler<*>.(RequestCreator) -> Unit = {}, loaded: ((Boolean) -> Unit)? = null) {
    val recycler = recycler ?: return
    val request = Picasso.get().load(url).tag(target ?: this)
    recycler.modification(request)
    request.into(image, object : Callback {
        override fun onSuccess() { loaded?.invoke(true) }
        override fun onError(e: Exception) { loaded?.invoke(false) }
    })
}

/** Loads a row's thumbnail: [success] shapes the request, [error] hears of a failed load. */
fun RecyclerViewHolder<*>.loadThumbnail(url: String?, image: ImageView, tag: Any?, success: (Recycler<*>, RequestCreator) -> Unit, error: (() -> Unit)? = null) =
    loadImage(url, image, tag, { success(this, it) }) { ok -> if (!ok) error?.invoke() }
