/*
 * Translates a layout so its padded content begins at half the given screen height.
 */
package com.dorderio.app

import android.widget.LinearLayout

class LandingOnCreate5(val screenHeight: Float) : (LinearLayout) -> Unit {
    override fun invoke(it: LinearLayout) {
        it.translationY = screenHeight / 2 - it.top - it.paddingTop
    }
}
