package com.dorderio.app.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.dorderio.app.ImageOverlayRedirectActivity
import com.dorderio.app.toolsTabFromLauncher
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * J72: from the tools (More tab), the video editor's "Images" choice opens the photo picker; the
 * image picked on its Gallery page ends the picker and becomes a new video project. Remove
 * background opens the picker for its own flow.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest : StandInServerTest() {
    @Before
    fun signInUser() = signIn(server.addUser("picker${System.nanoTime()}@example.com", "secret123"))

    @Test
    fun anImagePickedForAVideoStartsAVideoProject() {
        val main = toolsTabFromLauncher()
        main.findViewById<android.view.View>(R.id.cvVideoEditor).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(1), 1, 1) }
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, intent.component?.className)

        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        // Gallery: the system picker opens; the image picked there ends the picker.
        picker.findViewById<Button>(R.id.bBrowse).performClick()
        val browse = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, browse.intent.action)
        val image = Uri.parse("content://media/external/images/media/42")
        shadowOf(picker).receiveResult(browse.intent, Activity.RESULT_OK, Intent().setData(image))
        ShadowLooper.idleMainLooper()
        assertTrue(picker.isFinishing)
        assertEquals(image, shadowOf(picker).resultIntent.data)

        // The tools hand the image on to be made into a video project.
        val project = shadowOf(main).nextStartedActivity
        assertEquals(ImageOverlayRedirectActivity::class.java.name, project.component?.className)
        assertEquals(image, project.data)
    }

    @Test
    fun removeBackgroundOpensThePickerForItsFlow() {
        val main = toolsTabFromLauncher()
        main.findViewById<android.view.View>(R.id.cvRemoveBackground).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        assertEquals(MediaPickingFlow.REMOVE_BACKGROUND, picker.mediaPickingFlow)
        assertEquals(picker.getString(R.string.images), picker.title.toString())
    }
}
