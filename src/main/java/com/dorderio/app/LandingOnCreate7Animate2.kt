/*
 * Places the laid-out view one full height below its resting spot, then slides it up to zero
 * translation over 500 ms, decelerating.
 */
package com.dorderio.app

import android.view.animation.DecelerateInterpolator

class LandingOnCreate7Animate2(val layout: LandingOnCreate7Layout) : () -> Unit {
    override fun invoke() {
        layout.laidOutView.translationY = layout.laidOutView.height.toFloat()
        layout.laidOutView.animate().apply {
            interpolator = DecelerateInterpolator()
            translationY(0f)
            duration = 500
        }
    }
}
