package com.dorderio.app

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.utilities.RedirectTarget

/** Opens the screen a notification points at ("index": a RedirectTarget ordinal, "item"), then closes. */
class RedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RedirectTarget.values().getOrNull(intent.getIntExtra("index", -1))?.open(this, intent.getStringExtra("item"))
        finish()
    }
}
