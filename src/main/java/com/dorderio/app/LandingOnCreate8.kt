/*
 * Re-applies the landing header position, ignoring the first-call flag.
 */
package com.dorderio.app

class LandingOnCreate8 : (LandingActivity, Boolean) -> Unit {
    override fun invoke(activity: LandingActivity, first: Boolean) {
        activity.fixHeaderPosition()
    }
}
