/*
 * Puts the editor into reposition (crop) mode. It closes the active panels, enters action mode and
 * sets showingCropControls. It stores the result of collapseBars in barsStateBeforeCrop. It then
 * relabels the cancel and accept controls, fades in the action bar and title, and hides the side
 * bars and panels. The labels and cancel visibility depend on whether printReadyFlow is set.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.core.base.fadeIn
import com.dorderio.menus.R

class ShowCropControls(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.closeActivePanels()

        activity.setActionMode(true)

        activity.showingCropControls = true
        // collapseBars runs before any bar is hidden below, so the stored value matches the bars
        // as they were before crop mode.
        activity.barsStateBeforeCrop = activity.collapseBars()

        activity.findViewById<ImageView>(R.id.bCancel).setImageResource(R.drawable.ic_close_24dp)
        activity.findViewById<TextView>(R.id.tvCancel).setText(android.R.string.cancel)
        activity.findViewById<ImageView>(R.id.bAccept).setImageResource(R.drawable.ic_done_24dp)
        activity.findViewById<TextView>(R.id.tvAccept).setText(R.string.action_accept_changes)

        // In the print-ready flow cancel is INVISIBLE, not GONE, so it still takes its space in
        // the layout.
        activity.findViewById<ImageView>(R.id.bCancel).visibility =
            if (activity.printReadyFlow == null) View.VISIBLE else View.INVISIBLE
        activity.findViewById<TextView>(R.id.tvCancel).visibility =
            if (activity.printReadyFlow == null) View.VISIBLE else View.INVISIBLE

        activity.findViewById<ImageView>(R.id.bEditorActionSkip).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.ivEditorActionIcon).visibility = View.GONE
        activity.findViewById<TextView>(R.id.tvEditorActionTitle)
            .setText(if (activity.printReadyFlow != null) R.string.get_print_ready else R.string.action_reposition)
        // When printReadyFlow is set, the description shows the same action_reposition text as a
        // plain title would.
        activity.findViewById<TextView>(R.id.tvEditorActionDescription).setText(
            if (activity.printReadyFlow == null) R.string.you_are_repositioning_an_image_would_you_like_to_cancel_or_accept_the_changes_q else
                R.string.action_reposition
        )

        (activity.editorContent?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            // These rules fit the editor content between the action title and the action bar.
            addRule(RelativeLayout.BELOW, R.id.tvEditorActionTitle)
            addRule(RelativeLayout.ABOVE, R.id.rlEditorAction)
        }

        activity.findViewById<RelativeLayout>(R.id.rlEditorAction).fadeIn(300) {
            // Action mode is checked again when the 300 ms fade ends; if it was left in the
            // meantime, the bottom bar stays visible.
            if (activity.isInActionMode())
                activity.findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE
        }

        activity.findViewById<TextView>(R.id.tvEditorActionTitle).fadeIn(300) {
            // The same check guards the top bar, so leaving action mode during the fade keeps it
            // shown.
            if (activity.isInActionMode())
                activity.findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = View.GONE
        }

        activity.findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = View.GONE
        activity.findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = View.GONE

        // The tool panel is toggled only when shown, while the element panel is always closed.
        if (activity.isToolPanelShown())
            activity.toggleToolPanel(false)

        activity.toggleElementPanel(false)
    }
}
