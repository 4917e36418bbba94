/*
 * Deferred check that marks a PullOutPrintProof reviewed when the running-activity count has
 * changed, the download succeeded and an item exists.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.runningActivityCount

internal class ActivitiesChangedCheck(private val fragment: PullOutPrintProof, private val originallyRunningActivities: Int) : () -> Unit {

    override fun invoke() {
        if (runningActivityCount != originallyRunningActivities && fragment.success == true) {
            if (fragment.item != null)
                fragment.reviewed = true
        }
    }

}
