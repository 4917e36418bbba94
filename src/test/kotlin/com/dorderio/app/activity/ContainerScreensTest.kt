package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.menus.R
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J75: the add button of a container screen tells its screen (cmdFabPressed, with the activity's hash); Skip closes. */
@RunWith(RobolectricTestRunner::class)
class ContainerScreensTest {
    class Listener { val events = ArrayList<Event>(); fun onEventMainThread(event: Event) { events += event } }

    @Test
    fun theFabIsReportedAndSkipCloses() {
        val listener = Listener().also { EventBus.getDefault().register(it) }
        try {
            val fab = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
            fab.findViewById<View>(R.id.bAddMain).performClick()
            val pressed = listener.events.single { it.name == "cmdFabPressed" }
            assertEquals(fab.hashCode(), pressed.number)
        } finally {
            EventBus.getDefault().unregister(listener)
        }

        val skippable = Robolectric.buildActivity(SkippableContainerActivity::class.java).setup().get()
        skippable.findViewById<View>(R.id.bSkip).performClick()
        assertTrue(skippable.isFinishing)
    }
}
