package com.dorderio.app

import android.app.Activity

/** The name an activity is logged and tracked under. */
val Activity.activityName: String get() = javaClass.simpleName
