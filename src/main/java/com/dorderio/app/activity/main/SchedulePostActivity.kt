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
import android.content.Intent
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.utilities.socialTargetsConnected
import com.dorderio.app.widget.BoardPicker
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.gson
import model.ScheduledPost
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Edits one scheduled post ("item", with its design "argProject"): lists the networks it goes to
 * and saves its caption through schedulepost/editpost. A duplicate ("DUPLICATING") or a new post
 * (a design's page, "index") is added as a new post.
 */
class SchedulePostActivity : Hilt_SchedulePostActivity<String>(), Authenticator {
    private val post: JSONObject by lazy { JSONObject(intent.getStringExtra("item") ?: "{}") }

    /** The networks the post goes to: its own, or for a new post the accounts connected (NETWORK_PICKER). */
    val targets: JSONArray get() = post.optJSONArray("targets")?.takeIf { it.length() > 0 } ?: JSONArray(gson.toJson(socialTargetsConnected))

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
        showTargets()

        captionField = EditText(this).apply { setText(post.optString("caption")) }
        saveButton = Button(this).apply { setText(R.string.save); setOnClickListener { save(captionField.text.toString()) } }
        addContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(captionField)
            addView(Button(context).apply { setText(R.string.add_account); setOnClickListener { addAccount() } })
            addView(saveButton)
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** One line per network, with its account's name. */
    override fun getItemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1

    override fun createViewHolder(v: View, viewType: Int) = object : RecyclerViewHolder<String>(this, v) {
        override fun bind(position: Int, item: String) {
            (itemView as? TextView)?.text = item
            itemView.setOnClickListener { pickBoard(position) }
        }
    }

    override fun onResume() {
        super.onResume()
        showTargets()
    }

    private fun showTargets() = targets.let { t -> setItems((0 until t.length()).map { t.getJSONObject(it).let { j -> j.optString("name").ifEmpty { j.optString("network") } } }) }

    /** Connects another social account: the network picker (Screen.NETWORK_PICKER) in a container. */
    fun addAccount() = startActivity(Intent(this, ContainerActivity::class.java).putExtra("argScreen", Screen.NETWORK_PICKER.name))

    /** A Pinterest target posts to one of the user's boards: the board picker lists them (cmdBoardSelected). */
    private fun pickBoard(position: Int) {
        val target = targets.optJSONObject(position)?.takeIf { it.optString("network") == App.PINTEREST.name.lowercase() } ?: return
        BoardPicker().apply { arguments = Bundle().apply { putString("item", target.toString()) } }.show(supportFragmentManager, "boards")
    }

    fun onEventMainThread(event: Event) {
        if (event.name == "cmdBoardSelected") (event.obj as? ScheduledPost.Board)?.let { board ->
            post.put("options", (post.optJSONObject("options") ?: JSONObject()).put("board", board.id))
        }
    }

    /** The Pinterest token was refused (BoardPicker's 401): the user authorises Pinterest again. */
    override fun authorizePinterest(pageId: String, toPages: Boolean) = addAccount()

    /**
     * Saves [caption]: a post the server holds gets the new caption (schedulepost/editpost); a new
     * post or a duplicate is added (schedulepost/addpost). Then the schedule is told and the screen
     * closes with RESULT_OK.
     */
    fun save(caption: String) {
        val ids = postIds
        val adding = duplicating || ids.isEmpty()
        val body = if (adding) newPost(caption) else JSONObject().put("post_ids", JSONArray(ids)).put("edit_data", JSONObject().put("caption", caption))
        FirestarterK<Any?>(this, if (adding) "schedulepost/addpost" else "schedulepost/editpost", body.toJsonBody(),
            ApiEndpoint.url(), cb = {
                if (it.status == 200) {
                    Event("cmdPostScheduled").post(0L)
                    setResult(Activity.RESULT_OK, intent.putExtra("caption", caption)); finish()
                } else toastError()
            })
    }

    /**
     * A post of the duplicated post's page, or of page "index" of the design ("argProject"), at
     * "DATE" (a date or epoch ms; else in an hour), to the networks of the duplicated post.
     */
    private fun newPost(caption: String): JSONObject {
        val project = JSONObject(intent.getStringExtra("argProject") ?: "{}")
        val page = project.optJSONArray("pages")?.optJSONObject(intent.getIntExtra("index", 0))
        val date = when (val d = intent.extras?.get("DATE")) { is Date -> d; is Long -> Date(d); else -> Date(System.currentTimeMillis() + 3_600_000L) }
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return JSONObject().put("project_id", post.optString("project_id").ifEmpty { project.optString("encoded_id") })
            .put("page_id", post.optLong("page_id").takeIf { it != 0L } ?: page?.optLong("id") ?: 0L)
            .put("caption", caption).put("schedule_time", utc.format(date)).put("targets", targets).put("options", post.optJSONObject("options") ?: JSONObject())
    }
}

/** What Hilt generates for SchedulePostActivity: the component injects the activity (nothing is injected). */
interface SchedulePostActivityComponent {
    fun inject(activity: SchedulePostActivity)
}
