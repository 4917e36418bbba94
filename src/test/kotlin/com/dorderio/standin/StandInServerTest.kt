package com.dorderio.standin

import config.ApiEndpoint
import com.dorderio.standin.server.StandInServer
import org.junit.AfterClass
import org.junit.BeforeClass

/** Runs the stand-in server for a test class and points the app's hosts at it. */
abstract class StandInServerTest {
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
