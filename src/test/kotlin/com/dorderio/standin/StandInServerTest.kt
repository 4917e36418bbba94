package com.dorderio.standin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import config.ApiEndpoint
import com.dorderio.app.utilities.handleSignInResponse
import com.dorderio.standin.server.StandInServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowLooper

/** Runs the stand-in server for a test class and points the app's hosts at it. */
abstract class StandInServerTest {
    /** Runs the main looper until [condition] holds (the server answers on its own threads); fails after 10 s. */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; requests: " + server.received.map { it.method + " " + it.path })
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Each test starts from what a fresh start leaves: no account, configuration or list cached by an earlier test, at the projects' root. */
    @Before
    fun startFresh() {
        com.dorderio.app.model.Cache.clear()
        com.dorderio.app.model.CurrentFolder.set(0)
        com.dorderio.app.Dorderio.config = null
        com.dorderio.app.Dorderio.company = null
    }

    /** Screens a test leaves started stay on the process-wide event bus; they leave it with their test, so later tests' events reach only their own screens. */
    @After
    fun leaveTheEventBus() {
        settleReplies()
        val bus = de.greenrobot.event.EventBus.getDefault()
        (bus.javaClass.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
        bus.removeAllStickyEvents()
    }

    /** The replies still on their way reach this test's screens, not the next test's: the main looper runs until the server has had no request for 300 ms (5 s at most). */
    private fun settleReplies() {
        val end = System.currentTimeMillis() + 5_000
        var seen = -1
        var quietSince = 0L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            val now = System.currentTimeMillis()
            if (server.received.size != seen) { seen = server.received.size; quietSince = now } else if (now - quietSince > 300) return
            Thread.sleep(20)
        }
    }

    /** Signs [user] in as the sign-in screen does: the server's answer to auth/signin goes to the app's handleSignInResponse. */
    protected fun signIn(user: StandInServer.User) {
        val body = okhttp3.FormBody.Builder().add("email", user.email).add("password", user.password).build()
        val request = okhttp3.Request.Builder().url(ApiEndpoint.authUrl() + "signin").post(body).build()
        val json = okhttp3.OkHttpClient().newCall(request).execute().use { org.json.JSONObject(it.body!!.string()) }
        org.robolectric.RuntimeEnvironment.getApplication().handleSignInResponse(json, user.password, true, false, null, null)
    }

    /** Every text this view shows, depth first. */
    protected fun View.texts(): List<String> = when (this) {
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        is TextView -> listOf(text.toString())
        else -> emptyList()
    }

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            System.setProperty(ApiEndpoint.OVERRIDE_PROPERTY, server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty(ApiEndpoint.OVERRIDE_PROPERTY)
        }
    }
}
