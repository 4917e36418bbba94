/*
 * Shows the print bleed step of the print flow inside the pull-out picker, with a step counter, a
 * mirror-edges checkbox and a continue button. onCreate reads the PrintOrder from the arguments.
 * The view then reports each content height change, every mirror toggle and each bleed check as
 * posted events.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.core.base.formatString
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getObject
import com.dorderio.core.util.onLayoutChanged
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_pull_out_print_bleed.*
import models.PrintOrder

class PullOutPrintBleed : ScreenFragment() {

    override val screen = Screen.PULL_OUT_PRINT_BLEED

    override val layoutId: Int
        get() = R.layout.fragment_pull_out_print_bleed

    lateinit var order: PrintOrder

    private var lastLayoutHeight = 0

    override fun onCreateView(savedInstanceState: Bundle?) {
        with(tvStep) {
            // Missing arguments default to step 2 of 3 total.
            text = formatString(R.string.step_d1_of_d2, arguments?.getInt("argPrintStepCurrent", 2) ?: 2, arguments?.getInt("argPrintStepTotal", 3) ?: 3)
        }

        rlContent?.let {
            onLayoutChanged(it, this@PullOutPrintBleed) {
                val h = it.height
                // Posts only when the height differs from the last one, so repeated layouts at the
                // same height send nothing.
                if (h != lastLayoutHeight) {
                    lastLayoutHeight = h
                    Event("cmdSetPullOutPickerHeight", h).post(0)
                }
            }
        }

        // Set only on a fresh creation, so a restored checkbox keeps its state.
        if (savedInstanceState == null)
            cbMirrorEdges.isChecked = arguments?.getBoolean("argPrintMirrorEdges") == true

        cbMirrorEdges.setOnCheckedChangeListener { _, isChecked ->
            Event("cmdPrintMirrorEdges", isChecked.toString()).post(0)
        }
        // Runs once when the view is built and again on every continue tap.
        checkBleed()

        bContinue.setOnClickListener {
            checkBleed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        order = arguments?.getObject("argPrintOrder", object : TypeToken<PrintOrder>() {}) ?: PrintOrder()
    }

    fun checkBleed() {
        // Sends the first id of the order's item, and an order without an item or ids throws here.
        Event("cmdCheckBleed", number = order.item()!!.ids()!!.firstOrNull()).post(0)
    }
}
