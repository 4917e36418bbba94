package com.dorderio.app.activity.main

import android.app.Activity

/** An error may be shown while the screen is still up. */
val Activity.canShowError: Boolean get() = !isFinishing && !isDestroyed
