package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.VideoProject
import com.dorderio.core.base.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J74: an image shared into the app (EXTRA_STREAM) becomes the first part of a new video project, which opens. */
@RunWith(RobolectricTestRunner::class)
class SharedMediaTest {
    @Before
    fun signIn() {
        prefs().edit().putString("user_token", "token").putString("user_hash", "hash").putLong("user_id", 5L).commit()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @Test
    fun aSharedImageStartsAVideoProject() {
        val app = RuntimeEnvironment.getApplication()
        val image = File(app.getExternalFilesDir("Pictures"), "shared.png").apply {
            val bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            .setClass(app, ImageOverlayRedirectActivity::class.java)
        val activity = Robolectric.buildActivity(ImageOverlayRedirectActivity::class.java, share).setup().get()

        var opened: Intent? = null
        repeat(300) {
            ShadowLooper.idleMainLooper()
            opened = opened ?: shadowOf(activity).nextStartedActivity
            if (opened != null) return@repeat
            Thread.sleep(20)
        }
        val id = opened?.getStringExtra("argVideoProjectId")
        assertNotNull("the video project opens", id)
        val project = VideoProject.load(id!!)!!
        assertEquals(1, project.pages.size)
        assertEquals(true, activity.isFinishing)
    }
}
