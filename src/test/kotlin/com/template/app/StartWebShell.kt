package com.template.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

/**
 * Start of the web shell: `mvn -q test -Dtest=StartWebShell [-Dshell.url=dorderio://designs/42]`.
 * Launches com.template.app.MainActivity with the launch URL as a VIEW intent, lets the page finish loading and
 * prints what the shell loaded, registered and sent to the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogWebView::class], application = Application::class)
class StartWebShell {

    @Test
    fun start() {
        val url = System.getProperty("shell.url") ?: "dorderio://designs/42?tab=text"
        val shell = WebShell(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        shell.pageLoaded()

        val registered = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
            .apply { isAccessible = true }.get(shell.shadow) as Map<*, *>
        println("Web shell launched with $url")
        println("Loaded: ${shell.shadow.lastLoadedUrl}")
        println("WebViewClient: ${shell.shadow.webViewClient.javaClass.name}")
        println("JavaScript interfaces:")
        registered.toSortedMap(compareBy { it.toString() }).forEach { (name, bridge) -> println("  window.$name -> ${bridge!!.javaClass.name}") }
        println("Scripts sent to the page:")
        shell.scripts.forEach { println("  " + it.lines().joinToString(" ").take(110)) }
    }
}
