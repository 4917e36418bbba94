/*
 * Runs once a view is laid out: it reveals the app-logo layout and schedules the logo slide, then
 * the view slide 200 ms later, both 500 ms later before Android R.
 */
package com.dorderio.app

import android.graphics.drawable.Animatable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.show
import com.dorderio.menus.R

class LandingOnCreate7Layout(val parent: OnCreate7, val laidOutView: View) : () -> Unit {
    override fun invoke() {
        val llAppLogo = parent.activity.findViewById<LinearLayout>(R.id.llAppLogo)
        llAppLogo.show()
        runDelayed(if (parent.activity.isAndroidROrLater) 0 else 500, LandingOnCreate7Animate1(this))
        runDelayed(if (parent.activity.isAndroidROrLater) 200 else 700, LandingOnCreate7Animate2(this))

        (parent.activity.findViewById<ImageView>(R.id.ivAppLogo)?.drawable as? Animatable)?.start()
    }
}
