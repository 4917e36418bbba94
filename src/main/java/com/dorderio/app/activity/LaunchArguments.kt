package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle

/** The extras the activity was started with (the help centre passes them to its screen). */
val Activity.extras: Bundle? get() = intent?.extras
