/*
 * Shows the result of an image quality check for a print order in a pull-out picker, and keeps
 * reporting the height of its content to that picker. onCreate reads the order and any saved
 * result. onCreateView then fills the step label, draws the current state and, if no result is
 * known, sends a check request for the order's first id. Start and finish events arriving in
 * onEventMainThread move the result between null (running), true and false, and each change is
 * redrawn by updateUi. updateUi also sends the content height out as an event, and
 * onSaveInstanceState keeps the result across recreation.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.core.base.colorOf as colorForAttributeResource
import com.dorderio.core.base.formatString
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.base.ui
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getFromJson
import com.dorderio.core.util.layoutChanges
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.view.Button
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.isActive
import com.dorderio.core.util.tint
import com.dorderio.menus.R.id as ViewIds
import models.PrintOrder

class PullOutPrintImages : ScreenFragment() {

    override val screen = Screen.PULL_OUT_PRINT_IMAGES

    /**
     * Set in onCreate, which runs before onCreateView reads order.details; if the argument is
     * absent an empty PrintOrder is used.
     */
    private lateinit var order: PrintOrder

    /** Result of the image quality check, or null while it is still running. */
    private var imageQualityPassed: Boolean? = null

    /**
     * Last height sent with cmdSetPullOutPickerHeight. It starts at 0, so the first nonzero height
     * is always sent, and after that only changed heights are sent.
     */
    private var pickerHeight = 0

    override val layoutId: Int
        get() = R.layout.fragment_pull_out_print_images

    override fun onCreateView(savedInstanceState: Bundle?) {
        // If the step arguments or the bundle itself are missing, the label falls back to step 1
        // of 3.
        requireView().findViewById<TextView>(ViewIds.tvStep).text = formatString(
            R.string.step_d1_of_d2,
            arguments?.getInt("argPrintStepCurrent", 1) ?: 1,
            arguments?.getInt("argPrintStepTotal", 3) ?: 3
        )

        updateUi()

        // Only a fresh screen starts a check; a restored true or false is shown as is. firstOrNull
        // gives a null id when the id list is empty.
        if (imageQualityPassed == null)
            Event("cmdCheckImageQuality", id = order.details!!.ids!!.firstOrNull()).now(0L)

        requireView().findViewById<Button>(ViewIds.bSkip).setOnClickListener(PullOutPrintImagesSkipClickListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        order = arguments?.getFromJson("argPrintOrder", object : TypeToken<PrintOrder>() {}) ?: PrintOrder()

        // The key is present only when a non-null result was saved, because onSaveInstanceState
        // removes it for null. Without the key the field keeps its current value, which is null on
        // a fresh create.
        imageQualityPassed = if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_PASSED))
            savedInstanceState.getBoolean(ARGS_PASSED)
        else
            imageQualityPassed
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdCheckImageQualityStarted" -> {
                // A start that arrives after a pass is ignored. Otherwise the spinner is shown and
                // the icon hidden, and a previous failure is reset to null so updateUi shows the
                // loading state again.
                if (isActive() && imageQualityPassed != true) {
                    view?.findViewById<View>(ViewIds.progressLoading)?.updateVisibility(View.VISIBLE)
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.visibility = View.INVISIBLE

                    if (imageQualityPassed == false) {
                        imageQualityPassed = null
                        updateUi()
                    }
                }
            }
            "cmdCheckImageQualityFinished" -> {
                if (isActive()) {
                    // The picker is told it is still alive before the result is applied. Only a
                    // flag of exactly true counts as passed; false or null both become a failure.
                    Event("cmdPrintPullOutPickerStillAlive").now(0L)

                    imageQualityPassed = event.flag == true
                    updateUi()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Copied to a local so the nullable var can be smart-cast for putBoolean.
        val passed = imageQualityPassed
        if (passed != null)
            outState.putBoolean(ARGS_PASSED, passed)
        else
            outState.remove(ARGS_PASSED)
    }

    fun updateUi() {
        // The spinner is visible only while the result is null; for a known result the next line
        // also sets GONE directly on the same view.
        view?.findViewById<View>(ViewIds.progressLoading)?.updateVisibility(if (imageQualityPassed == null) View.VISIBLE else View.GONE)
        if (imageQualityPassed != null)
            view?.findViewById<View>(ViewIds.progressLoading)?.visibility = View.GONE

        val rlStatus = view?.findViewById<RelativeLayout>(ViewIds.rlStatus)

        // The when both configures the icon, buttons and message for the state and returns the
        // background drawable for rlStatus.
        rlStatus?.setBackgroundResource(
            when (imageQualityPassed) {
                null -> {
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.visibility = View.INVISIBLE
                    view?.findViewById<Button>(ViewIds.bSkip)?.visibility = View.GONE
                    view?.findViewById<Button>(ViewIds.bContinue)?.visibility = View.INVISIBLE
                    view?.findViewById<TextView>(ViewIds.tvMessage)?.setText(R.string.loading)
                    R.drawable.rectangle_neutral_rounded
                }
                true -> {
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(ViewIds.bSkip)?.visibility = View.GONE
                    view?.findViewById<Button>(ViewIds.bContinue)?.apply {
                        visibility = View.VISIBLE
                        // In the passed state Continue just triggers Skip's click, so both buttons
                        // share the listener set in onCreateView.
                        setOnClickListener { view?.findViewById<Button>(ViewIds.bSkip)?.callOnClick() }
                        setText(R.string.action_continue)
                    }
                    view?.findViewById<TextView>(ViewIds.tvMessage)?.setText(R.string.your_images_are_high_quality_and_will_look_clear_and_sharp_when_printed)
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.tint(colorForAttributeResource(R.color.green))
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.setImageResource(R.drawable.ic_done_24dp)
                    R.drawable.rectangle_success_rounded
                }
                else -> {
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(ViewIds.bSkip)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(ViewIds.bContinue)?.apply {
                        visibility = View.VISIBLE
                        setOnClickListener(PullOutPrintImagesFixClickListener)
                        setText(R.string.fix)
                    }
                    view?.findViewById<TextView>(ViewIds.tvMessage)?.setText(R.string.your_images_are_low_quality_and_will_look_blurry_or_pixelated_when_printed)
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.tint(colorForAttributeResource(R.color.error))
                    view?.findViewById<ImageView>(ViewIds.ivIcon)?.setImageResource(R.drawable.ic_exclamation_24dp)
                    R.drawable.rectangle_failure_rounded
                }
            }
        )

        // While loading, every content layout change with a new height is reported. Once a result
        // is shown, the height is read once after a 100 ms delay so the new texts and buttons have
        // been laid out; the read is dropped if the view is gone by then.
        if (imageQualityPassed == null) {
            // Report the content height to the picker whenever its layout changes
            view?.findViewById<RelativeLayout>(ViewIds.rlContent)?.layoutChanges(this) {
                val h = height
                if (h != pickerHeight) {
                    pickerHeight = h
                    Event("cmdSetPullOutPickerHeight", pickerHeight).now(0L)
                }
            }
        } else {
            // Report the content height once the updated layout has settled
            ui(delay = 100L) ui@ {
                val h = view?.findViewById<RelativeLayout>(ViewIds.rlContent)?.height ?: return@ui
                if (h != pickerHeight) {
                    pickerHeight = h
                    Event("cmdSetPullOutPickerHeight", pickerHeight).now(0L)
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key for the saved check result.
         */
        private const val ARGS_PASSED = "PASSED"
    }
}
