package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent

/** Returns to the screen of [intent] (brought to front, or started) and then runs [then]. */
fun Activity.goBackTo(intent: Intent, then: () -> Unit) {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    then()
}

/** Whether buying is offered, and how: 0 none, 1 Google Play, 2 card, 3 PayPal (config pricing.purchase_mode, Play by default). */
fun purchaseMode(): Int = com.dorderio.app.Dorderio.remoteConfig()?.optJSONObject("pricing")?.optInt("purchase_mode", 1) ?: 1
