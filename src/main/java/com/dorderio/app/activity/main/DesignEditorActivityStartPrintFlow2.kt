/*
 * Handles the print data callback by either switching the editor into its print-ready UI or
 * reporting a failure. Every index in printPages must select the project page whose id sits at the
 * same position in printOrderPages. Only then does it clear the pending print job, apply the print
 * data, restyle the bar buttons, hide the editing bars and go to the IMAGES print step. Otherwise
 * it logs the mismatch and shows an error snackbar whose action calls startPrintFlow again with
 * the same pages.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import com.dorderio.core.base.fadeIn
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.menus.R
import com.dorderio.core.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.core.base.colorOf as getColorRes
import com.dorderio.core.base.resString as getStringRes

internal class DesignEditorActivityStartPrintFlow2(val activity: DesignEditorActivity, val printOrderPages: List<Long>?, val printPages: IntArray) : (JSONObject?, JSONArray?, String?) -> Unit {
    /**
     * Pairs each position with its page index so that the check can compare page ids position by
     * position.
     */
    val printPagePair: (Int, Int) -> Pair<Int, Int> = { index, i -> Pair(index, i) }

    override fun invoke(dataJson: JSONObject?, pagesJson: JSONArray?, uuid: String?) {
        Logger.log("editor.printing.opened: $dataJson")

        val project = activity.project

        // Every requested page must match the page ordered for printing at the same position
        if (project != null && printOrderPages != null && printPages.size == printOrderPages.size && printPages.asSequence().mapIndexed(printPagePair).none { (index, i) -> printOrderPages[index] != project.pages[i].id }) {
            // For example, printPages [0, 2] passes only with printOrderPages [pages[0].id,
            // pages[2].id]. Differing sizes, or a null project or order list, go to the else
            // branch.
            activity.printJob = null
            activity.intent.removeExtra("argPrintPages")
            activity.applyPrintData(dataJson)

            activity.findViewById<NestedScrollView>(R.id.nsvExpandFakeScrollView).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.bCancel).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)
            activity.findViewById<TextView>(R.id.tvCancel).setText(R.string.back)
            // A single page gets a done button, while several pages get a next arrow.
            activity.findViewById<ImageView>(R.id.bAccept).setImageResource(if (printPages.size == 1) R.drawable.ic_done_24dp else R.drawable.ic_keyboard_arrow_end_24dp)
            activity.findViewById<TextView>(R.id.tvAccept).setText(if (printPages.size == 1) R.string.done else R.string.next)

            // Cancel is relabelled as back above but stays invisible at this step.
            activity.findViewById<ImageView>(R.id.bCancel).visibility = View.INVISIBLE
            activity.findViewById<TextView>(R.id.tvCancel).visibility = View.INVISIBLE

            (activity.container?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.ABOVE, R.id.rlEditorAction)
                addRule(RelativeLayout.BELOW, R.id.tvEditorActionTitle)
            }
            activity.findViewById<RelativeLayout>(R.id.rlEditorActionDetailed).visibility = if (activity.hasDetailedEditorAction()) View.VISIBLE else View.GONE
            activity.findViewById<TextView>(R.id.tvEditorActionTitle).setText(R.string.get_print_ready)
            activity.findViewById<TextView>(R.id.tvEditorActionTitle).fadeIn(300) { activity.showPrintReadyHint() }
            activity.findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = View.GONE
            activity.findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE

            activity.setEditorControlsVisible(false)
            // Resizes the action container to editorActionContainerHeight and requests a layout
            // pass so that the new height takes effect.
            activity.editorActionContainer?.layoutParams?.height = activity.editorActionContainerHeight()
            activity.editorActionContainer?.requestLayout()
            activity.goToPrintStep(DesignEditorActivity.PrintStep.IMAGES)
        } else {
            if (activity.project != null && printOrderPages != null)
                // Page indices are logged 1-based, so printPages [0, 2] appears as "1, 3".
                Logger.reportException(Exception("Print page inconsistency: Requested ${printPages.joinToString { "${it + 1}" }}, but ordering ${printOrderPages.joinToString()}"))

            val canRetry = activity.canRetryPrinting()

            // When a retry is allowed, the message says tap to try again and a retry action is
            // set; otherwise actionText is null.
            activity.showSnackbar(
                "${getStringRes(R.string.terrible_failure)}\n" + getStringRes(if (canRetry) R.string.tap_to_try_again else R.string.please_try_again_soon),
                color = activity.getColorRes(R.color.error),
                actionText = if (canRetry) getStringRes(R.string.retry) else null
            ) { activity.startPrintFlow(printPages, printOrderPages) }
        }
    }
}
