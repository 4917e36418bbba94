package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.menus.R

/** Shows the app's logo; [large] asks for the full logo (the only one this build has). */
fun ImageView.loadAppLogo(large: Boolean) {
    setImageResource(R.drawable.app_logo_full)
    adjustViewBounds = large
}

/** isSignedIn() as the property the screens read. */
@get:JvmName("isSignedInValue")
val isSignedIn: Boolean get() = isSignedIn()
