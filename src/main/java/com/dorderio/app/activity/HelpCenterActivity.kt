/*
 * Help center container with a transparent toolbar that shows the app logo in its header and hosts
 * the help-center screen, forwarding the launch extras as its arguments.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.loadAppLogo
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.withArgs
import com.dorderio.menus.R

class HelpCenterActivity : ContainerActivity() {

    override val layoutId = R.layout.activity_help_center

    override val toolbarMode get() = ToolbarMode.TRANSPARENT_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (headerView()?.findViewById<View>(R.id.ivAppLogo) as? ImageView)?.loadAppLogo(true)

        // Added only on first creation; after recreation the fragment manager restores the earlier
        // fragment, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment(Screen.HELP_CENTER.create().withArgs(extras))
        }
    }
}
