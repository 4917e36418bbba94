/*
 * Drives the share-in path under Robolectric. A PNG written to the app's external Pictures
 * directory is sent as ACTION_SEND with EXTRA_STREAM to ImageOverlayRedirectActivity, and the
 * intent that activity starts next carries the new project's id. The test loads that project to
 * check that it holds one image page. It then replays the same intent through LandingActivity and
 * MainActivity to see the editor opened for that project. Each test starts with a freshly
 * registered, signed-in user and granted storage permissions.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.standin.StandInServerTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * J74: an image shared into the app (EXTRA_STREAM) becomes the first part of a new video project;
 * the app then opens through its launcher and main screen into the project's editor.
 */
@RunWith(RobolectricTestRunner::class)
class SharedMediaTest : StandInServerTest() {
    @Before
    fun signInUser() {
        // The nanoTime suffix gives each run its own address for addUser.
        signIn(server.addUser("share${System.nanoTime()}@example.com", "secret123"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @Test
    fun aSharedImageStartsAVideoProjectThatOpensInTheEditor() {
        val app = RuntimeEnvironment.getApplication()
        val image = File(app.getExternalFilesDir("Pictures"), "shared.png").apply {
            // A real 40 by 30 bitmap compressed to PNG gives the share a decodable image rather
            // than an empty file.
            val bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            .setClass(app, ImageOverlayRedirectActivity::class.java)
        val activity = Robolectric.buildActivity(ImageOverlayRedirectActivity::class.java, share).setup().get()

        var opened: Intent? = null
        // nextStartedActivity hands out each started intent once, so it is kept in opened as soon
        // as it appears.
        waitFor("the app to reopen") { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }
        // Each !! turns a missing extra, or a project that fails to load, into an immediate
        // failure.
        val project = VideoProject.load(opened!!.getStringExtra("argVideoProjectId")!!)!!
        assertEquals(listOf(VideoPart.Type.IMAGE), project.pages.map { it.type })
        assertEquals(true, activity.isFinishing)

        // The launcher hands the project on to the main screen, which opens it in the editor.
        val landing = Robolectric.buildActivity(LandingActivity::class.java, Intent(opened).setClass(app, LandingActivity::class.java)).setup().get()
        waitFor("the main screen") { landing.isFinishing }
        // The intent LandingActivity started before finishing becomes MainActivity's launch
        // intent, as the system would pass it.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)
        assertEquals(project.projectId, editor.getStringExtra("argProjectId"))
    }
}
