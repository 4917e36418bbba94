/*
 * Opens the pull-out page order screen. Its arguments are the project as JSON, the current page,
 * the preview URL and the restrictions, plus the restricted template only when one is set. It then
 * shows the screen and posts a scroll-lock event 200 ms later.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.withArgs as setArgs
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.util.toJson
import com.dorderio.core.util.args as obtainArguments

internal object DesignEditorActivityDoWithCleanProjectPullOutOrder : (Any?) -> Unit {
    override fun invoke(it: Any?)
    {
        // The cast fails for anything other than a DesignEditorActivity, and project!! fails if no
        // project is loaded.
        with(it as DesignEditorActivity) {
            Screen.PULL_OUT_PAGE_ORDER.create().apply {
                setArgs(
                    "argProject" to this@with.project!!.toJson(),
                    "argEditorCurrentPage" to this@with.currentPage,
                    "argPreviewUrl" to this@with.previewUrl,
                    "argRestrictions" to this@with.restrictions.toString()
                )

                this@with.restrictedTemplate?.let {
                    obtainArguments().putString("argRestrictedTemplate", it.toJson())
                }
            }.let {
                showFragment(it, true)
            }

            Event("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)
        }
    }
}
