/*
 * Finds the view with the given id in the activity each time it is invoked.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class UpgradeBusinessActivityBind8(private val activity: Activity, private val id: Int) : () -> View {
    override fun invoke() = activity.findViewById<View>(id)
}
