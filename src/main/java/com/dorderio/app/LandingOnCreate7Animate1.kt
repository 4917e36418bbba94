/*
 * Slides the app-logo layout back to zero translation over 400 ms, decelerating, finding it
 * through the activity of the layout callback's parent.
 */
package com.dorderio.app

import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import com.dorderio.menus.R

class LandingOnCreate7Animate1(val layout: LandingOnCreate7Layout) : () -> Unit {
    override fun invoke() {
        layout.parent.activity.findViewById<LinearLayout>(R.id.llAppLogo).animate().apply {
            interpolator = DecelerateInterpolator()
            translationY(0f)
            duration = 400
        }
    }
}
