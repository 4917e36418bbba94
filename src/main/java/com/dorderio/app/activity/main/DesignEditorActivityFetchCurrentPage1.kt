/*
 * Page-fetch failure handler that ignores the error itself and forwards the two flags given at
 * construction to onPageFetchFailed.
 */
package com.dorderio.app.activity.main

internal class DesignEditorActivityFetchCurrentPage1(private val activity: DesignEditorActivity, private val fromRefreshPageInfo: Boolean, private val fromMoveToPage: Boolean) : (Throwable) -> Unit {

    override fun invoke(it: Throwable)
    {
        activity.onPageFetchFailed(fromRefreshPageInfo, fromMoveToPage)
    }
}
