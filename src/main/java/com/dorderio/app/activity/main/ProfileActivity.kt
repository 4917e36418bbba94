/*
 * Profile screen that sets its title, lines its container up against the scrollContainer view, and
 * on a fresh start shows the friend-projects fragment for the passed item or closes when there is
 * no item id.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.util.putItem
import com.dorderio.core.util.putItemId
import kotlinx.android.synthetic.main.activity_profile.container

class ProfileActivity : SearchContainerActivity() {
    override val layoutId: Int
        get() = com.dorderio.menus.R.layout.activity_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(com.dorderio.menus.R.string.users_profile)

        val toolbar = findViewById<View>(com.dorderio.menus.R.id.scrollContainer)
        // When that view exists, the container's top margin becomes the view's top minus its
        // height, e.g. top 200 and height 56 give 144.
        if (toolbar != null) {
            (container!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin = toolbar.top - toolbar.layoutParams.height
        }

        if (savedInstanceState == null) {
            if (itemId != null)
                showFragment(Screen.FRIEND_PROJECTS.create().apply {
                    putItemId(itemId!!)
                    putItem(item)
                })
            else
                finish()
        }
    }
}
