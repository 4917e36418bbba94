package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.widget.Action
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.ListDialogFragment
import model.ScheduledPost

/**
 * A scheduled post's options ("item": the post): edit, duplicate, post now (while not posted) and
 * delete. Picking one posts cmdExecuteAction with the post as subject; Schedule carries it out.
 */
class ScheduledPostOptions : ListDialogFragment<Action>() {
    private var post: ScheduledPost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        post = arguments?.getString("item")?.let { gson.fromJson(it, ScheduledPost::class.java) }
    }

    override fun getVisibleActions() = listOf(Action.EDIT_POST, Action.DUPLICATE_POST, Action.POST_NOW, Action.DELETE_POST)
        .filter { it != Action.POST_NOW || post?.posted == false }

    override fun onItemClick(v: View, position: Int) {
        Event("cmdExecuteAction", data = items[position], subject = post).post(0L)
        dismiss()
    }
}
