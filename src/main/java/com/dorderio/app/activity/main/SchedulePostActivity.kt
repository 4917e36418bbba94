package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edits one scheduled post ("item", with its design "argProject"): lists the networks it goes to
 * and saves its caption through schedulepost/editpost. A duplicate ("DUPLICATING") or a new post
 * has no post ids yet, so saving only returns the caption to the caller.
 */
class SchedulePostActivity : Hilt_SchedulePostActivity<String>() {
    private val post: JSONObject by lazy { JSONObject(intent.getStringExtra("item") ?: "{}") }

    /** The server's ids of the post, one per network and date (a map, or a list of [key, id] pairs). */
    val postIds: List<String>
        get() = when (val ids = post.opt("post_ids")) {
            is JSONObject -> ids.keys().asSequence().map { ids.getString(it) }.toList()
            is JSONArray -> (0 until ids.length()).map { ids.getJSONArray(it).getString(1) }
            else -> emptyList()
        }

    val duplicating: Boolean get() = intent.getBooleanExtra("DUPLICATING", false)

    lateinit var captionField: EditText
    lateinit var saveButton: Button

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        title = getString(R.string.schedule_post)
        val targets = post.optJSONArray("targets") ?: JSONArray()
        setItems((0 until targets.length()).map { targets.getJSONObject(it).let { t -> t.optString("name").ifEmpty { t.optString("network") } } })

        captionField = EditText(this).apply { setText(post.optString("caption")) }
        saveButton = Button(this).apply { setText(R.string.save); setOnClickListener { save(captionField.text.toString()) } }
        addContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(captionField)
            addView(saveButton)
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun createViewHolder(v: View, viewType: Int) = object : RecyclerViewHolder<String>(this, v) {
        override fun bind(position: Int, item: String) {
            (itemView as? TextView)?.text = item
        }
    }

    /** Saves [caption]: on the server for a post it holds, then closes with RESULT_OK. */
    fun save(caption: String) {
        val ids = postIds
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
