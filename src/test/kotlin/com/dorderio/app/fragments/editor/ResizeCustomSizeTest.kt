/*
 * Hosts the format selection screen in FabContainerActivity and drives its first list row, the
 * custom size row, through its width, height and create controls. The test listens on the default
 * EventBus for "cmdFormatSelected" events and records each LayoutFormat they carry. A create with
 * both fields empty must set errors on both and post nothing; 1200 by 628 must post exactly one
 * format with those sizes.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.activity.FabContainerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.menus.R
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * J26: the custom size row of the format list (resize): an empty size is refused with an error on
 * the field; a valid one is posted as the selected custom format.
 */
@RunWith(RobolectricTestRunner::class)
class ResizeCustomSizeTest {

    /**
     * Formats from selection events, in the order they arrived; the assertions count and index
     * this list.
     */
    private val selected = mutableListOf<LayoutFormat>()

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        // The safe cast skips selection events whose data is not a LayoutFormat.
        if (event.name == "cmdFormatSelected") (event.data as? LayoutFormat)?.let { selected += it }
    }

    @Before
    fun listen() = EventBus.getDefault().register(this)

    /**
     * Unregistering stops this test instance from receiving events posted after the test.
     */
    @After
    fun stop() = EventBus.getDefault().unregister(this)

    @Test
    fun emptyCustomSizeIsRefusedAndAValidOneIsSelected() {
        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        // commitNow runs the transaction at once, so the list exists when it is looked up below.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, Screen.FORMAT_SELECTION.create()).commitNow()
        ShadowLooper.idleMainLooper()

        // Child 0 is the first laid-out row, the one holding the size fields and create button.
        val row = activity.findViewById<RecyclerView>(R.id.rv).getChildAt(0)
        val width = row.findViewById<EditText>(R.id.etWidth)
        val height = row.findViewById<EditText>(R.id.etHeight)
        val create = row.findViewById<View>(R.id.bCreate)

        create.performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(width.error)
        assertNotNull(height.error)
        // An empty size posts no selection.
        assertEquals(0, selected.size)

        width.setText("1200")
        height.setText("628")
        create.performClick()
        ShadowLooper.idleMainLooper()
        assertNull(width.error)
        assertEquals(1, selected.size)
        assertEquals(1200f, selected[0].width)
        // The typed text "628" arrives as the float height 628f.
        assertEquals(628f, selected[0].height)
    }
}
