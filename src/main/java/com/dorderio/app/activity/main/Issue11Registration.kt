package com.dorderio.app.activity.main

import android.app.Activity

/** The screen is still there to act on (not finishing or destroyed). */
fun Activity.isReady(): Boolean = !isFinishing && !isDestroyed
