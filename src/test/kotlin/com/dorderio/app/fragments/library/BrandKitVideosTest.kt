package com.dorderio.app.fragments.library

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.dorderio.app.activity.VideoPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J43: adding a video to the brand kit offers the editor apps or the video picker; the picker opens for the kit's videos. */
@RunWith(RobolectricTestRunner::class)
class BrandKitVideosTest : BrandKitTestBase() {

    @Test
    fun addingAVideoOpensThePickerForTheKit() {
        premium()
        val (activity, videos) = show(BrandKitVideos.create() as BrandKitVideos)
        waitFor("the videos fetched") { videos.hasFetched() }

        videos.onAddClick("ADD", BrandKitAssetType.VIDEO)
        waitFor("the add dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()

        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPickerActivity::class.java.name, picker.component?.className)
        assertEquals("LIBRARY_VIDEO", picker.getStringExtra("argMediaPickingFlow"))

        // The picker asks the system for a video and closes once one is picked
        val controller = Robolectric.buildActivity(VideoPickerActivity::class.java, picker).setup()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/video/7")))
        assertEquals(true, controller.get().isFinishing)
    }
}
