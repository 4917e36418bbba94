/*
 * Toolbarless container whose skip button finishes the activity, with the button's margins grown
 * by the system window insets so it stays clear of the system bars.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.menus.R

open class SkippableContainerActivity : ContainerActivity() {

    final override val toolbarMode: ToolbarMode get() = ToolbarMode.NO_TOOLBAR

    override val layoutId = R.layout.activity_container_with_skip

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Nullable lookup, so layouts without a skip button simply get no setup.
        findViewById<View?>(R.id.bSkip)?.run {
            setOnClickListener { finish() }
            // Base margins are captured once, so each inset pass adds to them instead of
            // accumulating; a top margin of 16 with an inset of 24 stays 40 on every pass.
            val top = ((layoutParams as? ViewGroup.MarginLayoutParams))?.topMargin ?: 0
            val left = ((layoutParams as? ViewGroup.MarginLayoutParams))?.leftMargin ?: 0
            val right = ((layoutParams as? ViewGroup.MarginLayoutParams))?.rightMargin ?: 0

            setOnApplyWindowInsets { insets ->
                (layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                    topMargin = top + insets.systemWindowInsetTop
                    leftMargin = left + insets.systemWindowInsetLeft
                    rightMargin = right + insets.systemWindowInsetRight
                    // Changed margins only take effect after a new layout pass.
                    this@setOnApplyWindowInsets.requestLayout()
                }
            }
        }
    }
}
