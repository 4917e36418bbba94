/*
 * Tests the web shell activity under Robolectric, using the ScriptLogWebView shadow and a plain
 * Application. WebShell builds the activity, exposes its controller, activity, WebView and shadow,
 * and lists the scripts evaluated in the page. Tests deliver intents through the controller or
 * URLs through the WebViewClient. They then read back the last loaded URL and the scripts.
 * Own-scheme deep links become history.pushState calls, shared files are copied into the cache and
 * announced as a CustomEvent, a blocked payment host shows a dialog, and an allowed host loads
 * with app parameters appended.
 */
package com.template.app

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogWebView::class], application = Application::class)
class MainActivityTest {

    /**
     * A minimal WebResourceRequest for a user-initiated, main-frame GET with no headers, passed
     * straight to shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    // J76
    @Test
    fun hostsTheWebAppAndRoutesADeepLinkIntoItsHistory() {
        // The intent carries two links: an https URL as data and an own-scheme URL in the url
        // extra. The test checks how each is routed.
        val shell = WebShell(Intent(Intent.ACTION_VIEW, Uri.parse("https://brandstudio.example/designs/42?tab=text"))
            .putExtra("url", "dorderio://designs/77"))
        // The page always loads from the local origin. Neither link replaces that load.
        assertEquals("https://localhost/", shell.shadow.lastLoadedUrl)
        assertTrue(shell.scripts.first().contains("__NATIVE_APP__"))
        // The raw link goes into the launch script through JSONObject.quote, so its characters
        // stay inside a JavaScript string. Its path /designs/77 is embedded the same way.
        assertTrue(shell.scripts.any { it.startsWith("window.__LAUNCH_DEEPLINK_RAW__ = " + JSONObject.quote("dorderio://designs/77")) && it.contains("var p=" + JSONObject.quote("/designs/77") + ";") })

        // Simulates the page finishing loading. That run injects the safe-area and guard script
        // and pushes the intent data's path.
        shell.pageLoaded()
        assertTrue(shell.scripts.any { it.contains("window.__capSafeAreaTop=") && it.contains("__guardsInstalled") })
        // The path and query of the https data, /designs/42?tab=text, are pushed as history state
        // once the page has loaded.
        assertTrue(shell.scripts.any { it.startsWith("window.history.pushState(null,'','/designs/42?tab=text');") })

        // A new intent while the shell is running is routed at once. The last evaluated script is
        // its pushState.
        shell.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://templates/birthday")))
        assertTrue(shell.shadow.lastEvaluatedJavascript.startsWith("window.history.pushState(null,'','/templates/birthday');"))
    }

    // J77
    @Test
    fun aSharedFileReachesThePageAsTheSharedFilesEvent() {
        val shell = WebShell()
        val uri = Uri.parse("content://com.example.files/doc/menu.pdf")
        // Registers the stream with the shadow content resolver, so opening the content URI
        // returns these bytes.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, ByteArrayInputStream("%PDF-1.4".toByteArray()))

        shell.controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri))

        // The copy is placed under cacheDir/shared-import and named by the URI's last segment.
        val copy = File(shell.activity.cacheDir, "shared-import/menu.pdf")
        assertEquals("%PDF-1.4", copy.readText())
        val event = shell.shadow.lastEvaluatedJavascript
        assertTrue(event.startsWith("window.dispatchEvent(new CustomEvent('apptomatonSharedFiles',{detail:[{"))
        assertTrue(event.contains("\"name\":\"menu.pdf\""))
        // org.json escapes / as \/ inside strings, so the path is compared in that escaped form.
        assertTrue(event.contains(copy.absolutePath.replace("/", "\\/")))
    }

    @Test
    fun aMissingFileIsSkippedAndNothingIsDispatched() {
        val shell = WebShell()
        val before = shell.scripts.size
        // A VIEW intent for a file that does not exist dispatches no shared-files event, and the
        // activity keeps running.
        shell.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(shell.activity.cacheDir, "gone.png"))))
        assertTrue(shell.scripts.drop(before).none { it.contains("apptomatonSharedFiles") })
        assertFalse(shell.activity.isFinishing)
    }

    // A shared file:// address inside the app's own data directory is skipped: nothing is copied or dispatched.
    @Test
    fun aSharedFileFromTheAppsOwnDataIsSkippedAndNothingIsDispatched() {
        val shell = WebShell()
        val own = File(shell.activity.filesDir, "session.json").apply { writeText("{\"token\":\"t1\"}") }
        val before = shell.scripts.size
        shell.controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)))
        assertTrue(shell.scripts.drop(before).none { it.contains("apptomatonSharedFiles") })
        // Besides sending no event, the shell makes no copy in the import folder.
        assertFalse(File(shell.activity.cacheDir, "shared-import/session.json").exists())
    }

    // An own-scheme deep link keeps its percent-encoding, so an encoded & stays inside its parameter (from an intent and from the page).
    @Test
    fun anEncodedAmpersandInADeepLinkStaysEncoded() {
        val shell = WebShell()
        shell.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://search?q=a%26b")))
        // The %26 stays encoded in the pushed path, so q keeps the value a&b instead of being
        // split at the ampersand.
        assertTrue(shell.shadow.lastEvaluatedJavascript.startsWith("window.history.pushState(null,'','/search?q=a%26b');"))

        // Returning true means the WebView does not load the own-scheme URL itself. The shell
        // routes it into history instead.
        assertTrue(shell.shadow.webViewClient.shouldOverrideUrlLoading(shell.webView, request("dorderio://search?q=c%26d")))
        assertTrue(shell.shadow.lastEvaluatedJavascript.startsWith("window.history.pushState(null,'','/search?q=c%26d');"))
    }

    // J83
    @Test
    fun aBlockedPaymentHostShowsTheDialogAndDoesNotLoad() {
        val shell = WebShell()
        val guard = shell.shadow.webViewClient

        // The payment URL is intercepted: true is returned and the host is not loaded.
        assertTrue(guard.shouldOverrideUrlLoading(shell.webView, request("https://checkout.stripe.com/pay/cs_1")))
        shell.idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Payment not available", shadowOf(dialog).title)
        // The loaded URL is still the local origin, which shows the payment page never replaced
        // it.
        assertEquals("https://localhost/", shell.shadow.lastLoadedUrl)

        assertTrue(guard.shouldOverrideUrlLoading(shell.webView, request("dorderio://designs/42")))
        assertTrue(shell.shadow.lastEvaluatedJavascript.startsWith("window.history.pushState(null,'','/designs/42');"))
    }

    @Test
    fun anAllowedHostLoadsInAppModeAndACrashedRendererReloads() {
        val shell = WebShell()
        val guard = shell.shadow.webViewClient

        assertTrue(guard.shouldOverrideUrlLoading(shell.webView, request("https://accounts.google.com/o/oauth2")))
        shell.idle()
        // An allowed host is loaded with mode=app&platform=native appended to its URL.
        assertEquals("https://accounts.google.com/o/oauth2?mode=app&platform=native", shell.shadow.lastLoadedUrl)

        // Returning true from onRenderProcessGone, with null details, keeps the app alive. The
        // shell answers by reloading once.
        assertTrue(guard.onRenderProcessGone(shell.webView, null))
        assertEquals(1, shell.shadow.reloadInvocations)
    }
}
