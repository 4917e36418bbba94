/*
 * Exercises FirestarterK requests and uploadFileToS3 against StandInServer. It reads
 * server.received to check which paths were called, in what order and with which headers. Each
 * test resets the top-level isBanned, lastSilentSignInTime and firstForbiddenTime values, signs in
 * a new user, and clears the request log so only the test's own calls remain. Callbacks arrive
 * asynchronously, so waitFor polls a condition before any result is read.
 */
package com.dorderio.app.network

import android.app.Application
import android.os.Looper
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.prefs
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import okhttp3.Credentials
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** FirestarterK's rules, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FirestarterKTest : StandInServerTest() {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var user: StandInServer.User

    /** A free user signed in through the app's own sign-in answer handling (session, e-mail and e-mail token). */
    @Before
    fun signInUser() {
        // These top-level values live for the whole process. Without the reset, a ban or a silent
        // sign-in time from an earlier test would carry into this one.
        isBanned = false
        lastSilentSignInTime = 0L
        firstForbiddenTime = 0L
        user = server.addUser("user${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        // Signing in sends requests of its own; clearing the log keeps them out of the lists the
        // tests compare.
        server.received.clear()
    }

    private fun notifications(): ApiResponse<JSONObject?>? {
        var response: ApiResponse<JSONObject?>? = null
        // Constructing FirestarterK starts the request, and the answer arrives only through the
        // lambda.
        FirestarterK<JSONObject?>(app, "app/notification/") { response = it }
        waitFor("the notifications") { response != null }
        return response
    }

    @Test
    fun sendsTheSessionCookieAndBasicAuthorization() {
        assertEquals(200, notifications()!!.status)

        val headers = server.received.single { it.path == "/app/notification/" }.headers
        val cookie = headers["cookie"]!!
        // The cookie must start with mobile, user_token, user_hash and ver in this exact order.
        // app_name is only required somewhere later in it.
        assertTrue(cookie, cookie.startsWith("mobile=android; user_token=${user.token}; user_hash=${user.hash}; ver=4.6.1; "))
        assertTrue(cookie, cookie.contains("app_name=dorderioMenu"))
        // The Authorization header is Basic credentials built from the same token and hash that
        // the cookie carries.
        assertEquals(Credentials.basic(user.token, user.hash), headers["authorization"])
    }

    @Test
    fun forbiddenSignsInSilentlyAndRetries() {
        // With expired sessions the first notification call is refused. The expected trace is: the
        // call, then /auth/silent, then the same call repeated. The 200 below comes from that
        // retry.
        server.expireSessions()

        assertEquals(200, notifications()!!.status)

        val calls = server.received.filter { it.path == "/app/notification/" || it.path == "/auth/silent" }
        assertEquals(listOf("/app/notification/", "/auth/silent", "/app/notification/"), calls.map { it.path })
        assertEquals(user.token, userToken)
        assertTrue(calls.last().headers["cookie"]!!.contains("user_token=${user.token};"))
    }

    @Test
    fun tooManyRequestsSignsTheUserOut() {
        // After the ban the callback is never invoked, so the test instead waits for the sign-out
        // to start LandingActivity.
        server.ban(user.email)
        var completed = false

        FirestarterK<JSONObject?>(app, "app/notification/") { completed = true }
        waitFor("the sign-out") { shadowOf(app).peekNextStartedActivity() != null }

        val landing = shadowOf(app).nextStartedActivity
        assertEquals("com.dorderio.app.LandingActivity", landing.component!!.className)
        assertEquals(LogOutFlow.BAN.ordinal, landing.getIntExtra("argLogOutFlow", -1))
        assertEquals("", userToken)
        assertFalse(completed)
    }

    @Test
    fun uploadsThroughTheSignedUploadPath() {
        val content = "%PDF-1.4 stand-in".toByteArray()
        val file = File(app.cacheDir, "upload.pdf").apply { writeBytes(content) }
        var result: Triple<FileUpload, String, Boolean>? = null

        // Without an S3 key the upload first fetches the configuration, then starts again.
        app.uploadFileToS3(file, "pdf") { state, path, _, fallback -> result = Triple(state, path, fallback) }
        waitFor("the upload") { result != null }

        val (state, url, fallback) = result!!
        assertEquals(FileUpload.COMPLETED, state)
        assertFalse(fallback)
        // The filter keeps the configuration fetch, the signing request and the storage host.
        // Exactly three calls are expected: config, then /upload, then a POST under /ext/.
        val calls = server.received.filter { it.path == "/api/config" || it.path == "/upload" || it.path.contains(".amazonaws.com") }
        assertEquals(3, calls.size)
        assertEquals(listOf("/api/config", "/upload"), calls.take(2).map { it.path })
        assertTrue(calls[2].path, calls[2].path.startsWith("/ext/") && calls[2].method == "POST")
        // The signed path succeeded, so the direct-upload endpoint must not have been touched.
        assertNull(server.received.firstOrNull { it.path.contains("directupload") })
        val key = url.substringAfter(".amazonaws.com/")
        assertArrayEquals(content, server.file("files/s3/" + url.substringAfter("://").substringBefore('/') + "/" + key))
        // The S3 key fetched with the configuration is kept in prefs.
        assertNotEquals("", prefs().getString("s3_key", ""))
    }

    @Test
    fun anUploadTheServerWontSignGoesDirectlyAndItsAddressServesTheFile() {
        app.logOut(LogOutFlow.ACTIVE) // signed out, the signing of the upload is refused
        val content = "%PDF-1.4 direct".toByteArray()
        val file = File(app.cacheDir, "direct.pdf").apply { writeBytes(content) }
        var result: Triple<FileUpload, String, Boolean>? = null
        app.uploadFileToS3(file, "pdf") { state, path, _, fallback -> result = Triple(state, path, fallback) }
        waitFor("the upload") { result != null }

        val (state, url, fallback) = result!!
        assertEquals(FileUpload.COMPLETED, state)
        // A fallback of true marks the direct route, confirmed by the request to
        // versionphoto/directupload.
        assertTrue(fallback)
        assertTrue(server.received.any { it.path.endsWith("versionphoto/directupload") })
        // The returned address is fetched with FileUpload's own client, proving it serves back the
        // uploaded bytes.
        val served = FileUpload.client().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(content, served)
    }
}
