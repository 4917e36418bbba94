/*
 * Handles a selected element id. It first turns guides off. During the image step of a laying-out
 * print flow, it switches the cancel button to a back arrow and shows the skip and adjust
 * controls. Otherwise, when editing isn't restricted, it hides panels and tells the WebView editor
 * to select that id. It then stores the id on the activity, and ends editing if
 * waitingForNextStatisticsRequest is set.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.webkit.WebView
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.menus.R
import web.callEditor as callCommand
import com.dorderio.menus.R.id as ViewIds

class ElementSelectedHandler(val activity: DesignEditorActivity) : (String?) -> Unit {
    fun onElementSelected(id: String?) {
        activity.areGuidesEnabled = false

        // This print-flow branch never sends the select command to the WebView, even though the id
        // is still stored below.
        if (activity.isPrintFlow() && activity.isLayingOut && activity.currentPrintStep == DesignEditorActivity.PrintStep.IMAGES) {
            (activity.findCachedViewById(ViewIds.bCancel) as ImageView).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)
            (activity.findCachedViewById(ViewIds.tvCancel) as TextView).setText(R.string.back)
            activity.refreshPrintControls()
            (activity.findCachedViewById(ViewIds.bEditorActionSkip) as android.widget.ImageView).visibility = View.VISIBLE
            activity.clAdjust?.visibility = View.VISIBLE
            activity.selectTool(activity.teAdjust)
        } else if (!activity.isEditingRestricted()) {

            activity.hidePanels()
            id?.let { id ->
                (activity.findCachedViewById(ViewIds.webView) as WebView?)?.callCommand("select", id)
            }
        }

        id?.let { activity.setSelectedElement(it) }

        if (activity.waitingForNextStatisticsRequest) activity.finishEditing()
    }

    override fun invoke(id: String?) {
        onElementSelected(id)
    }
}
