package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J72: the photo picker's Gallery page hands the image the user picks back to the screen that opened it. */
@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    @Test
    fun aPickedImageIsReturned() {
        prefs().edit().putString("user_token", "token").putString("user_hash", "hash").putLong("user_id", 5L).commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", MediaPickingFlow.LIBRARY_IMAGE.name)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        assertEquals(picker.getString(R.string.images), picker.title.toString())
        assertEquals(picker.getString(R.string.gallery), picker.tabLayout!!.getTabAt(0)!!.text.toString())

        // Gallery: the system picker opens; the image picked there comes back as the picker's result.
        picker.findViewById<Button>(R.id.bBrowse).performClick()
        val browse = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, browse.intent.action)
        val image = Uri.parse("content://media/external/images/media/42")
        shadowOf(picker).receiveResult(browse.intent, Activity.RESULT_OK, Intent().setData(image))
        ShadowLooper.idleMainLooper()

        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(image, shadowOf(picker).resultIntent.data)
        assertEquals(MediaPickingFlow.LIBRARY_IMAGE.name, shadowOf(picker).resultIntent.getStringExtra("argMediaPickingFlow"))
    }
}
