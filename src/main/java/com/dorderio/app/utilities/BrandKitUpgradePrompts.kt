package com.dorderio.app.utilities

import android.app.Activity
import androidx.fragment.app.Fragment

// The upgrade prompts of the brand-kit screens: a free user who tries a premium
// brand-kit action is sent to the upgrade screen with what they tried as the reason.

/** Adding a premium font (Google fonts browser) */
fun Activity.showSubscriptionPrompt(reason: String) = openUpgradeScreen(this, reason)

/** Adding a colour to the brand kit from the colour picker */
fun Activity.showUpgradeDialog(reason: String) = openUpgradeScreen(this, reason)

/** The plan options, for a user who can upgrade */
fun Fragment.showUpgradeOptions() = openUpgradeScreen(activity, "Brand Kit Colors")
