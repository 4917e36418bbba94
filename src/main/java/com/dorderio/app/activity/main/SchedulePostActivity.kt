package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.core.base.gson
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import config.ApiEndpoint
import model.ScheduledPost
import model.SocialTarget
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edits one scheduled post ("item", with its design "argProject"): lists the networks it goes to
 * and saves the caption through schedulepost/editpost. A duplicate ("DUPLICATING") or a new post
 * has no post ids yet, so saving only returns the caption to the caller.
 */
class SchedulePostActivity : Hilt_SchedulePostActivity<SocialTarget>() {
    val post: ScheduledPost? by lazy { intent.getStringExtra("item")?.let { gson.fromJson(it, ScheduledPost::class.java) } }

    val duplicating: Boolean get() = intent.getBooleanExtra("DUPLICATING", false)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        title = getString(R.string.schedule_post)
        setItems(post?.targets.orEmpty())
    }

    override fun createViewHolder(v: View, viewType: Int) = object : RecyclerViewHolder<SocialTarget>(this, v) {
        override fun bind(position: Int, item: SocialTarget) {
            (itemView as? TextView)?.text = item.name.ifEmpty { item.networkName }
        }
    }

    /** Saves [caption]: on the server for a post it holds, then closes with RESULT_OK. */
    fun save(caption: String) {
        val ids = post?.postIds?.values.orEmpty()
        if (duplicating || ids.isEmpty()) {
            setResult(Activity.RESULT_OK, intent.putExtra("caption", caption)); finish(); return
        }
        FirestarterK<Any?>(this, "schedulepost/editpost",
            JSONObject().put("post_ids", JSONArray(ids)).put("edit_data", JSONObject().put("caption", caption)).toJsonBody(),
            ApiEndpoint.url(), cb = {
                if (it.status == 200) { setResult(Activity.RESULT_OK); finish() } else toastError()
            })
    }
}

/** What Hilt generates for SchedulePostActivity: the component injects the activity (nothing is injected). */
interface SchedulePostActivityComponent {
    fun inject(activity: SchedulePostActivity)
}
