package com.dorderio.standin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import config.ApiEndpoint
import com.dorderio.standin.server.StandInServer
import org.junit.AfterClass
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
