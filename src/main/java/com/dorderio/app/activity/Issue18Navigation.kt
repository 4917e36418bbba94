package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent

/** Returns to the screen of [intent] (brought to front, or started) and then runs [then]. */
fun Activity.goBackTo(intent: Intent, then: () -> Unit) {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    then()
}
