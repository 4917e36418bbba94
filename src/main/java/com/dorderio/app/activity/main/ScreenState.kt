package com.dorderio.app.activity.main

import android.app.Activity

/** The screen is still there to act on (not finishing or destroyed). */
fun Activity.isReady(): Boolean = !isFinishing && !isDestroyed

/** Whether this tour page is the one the user sees (IntroTour resumes its video only then). */
val com.dorderio.core.fragment.ScreenFragment.isVisibleToUser: Boolean get() = visibleToUser

/** An error may be shown while the screen is still up. */
val Activity.canShowError: Boolean get() = !isFinishing && !isDestroyed
