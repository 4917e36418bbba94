/*
 * Robolectric tests that reach each bridge by the name the page uses and check its effects:
 * intents started, dialogs shown, files written and the scripts sent back to the page. Each test
 * builds a fresh WebShell, calls a bridge, idles so posted work runs, then reads the recorded
 * calls of a window function; the answers checked pass the request id first, then a JSON object
 * whose "ok" says whether it worked.
 */
package app.webbridge

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.util.Base64
import com.android.installreferrer.api.InstallReferrerClient
import com.template.app.ScriptLogWebView
import com.template.app.WebShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.ByteArrayInputStream
import java.io.File

/** The bridges as the page reaches them: registered by the real com.template.app.MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogWebView::class], application = Application::class)
class WebShellBridgesTest {

    // J78
    @Test
    fun importIntentCopiesThePickedFileAndAnswersThroughItsCallback() {
        val shell = WebShell()
        shell.bridge<ImportIntentBridge>("ImportIntent").pick("p1", "com.example.files", "image/png")
        shell.idle()
        // The picker is started for a result, aimed at the package given to pick.
        val started = shadowOf(shell.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("com.example.files", started.intent.`package`)

        val uri = Uri.parse("content://com.example.files/img/logo.png")
        // Registering three bytes for the uri lets the content resolver read it, so the copy
        // checked below has length 3.
        shadowOf(shell.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(shell.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The copy runs off the main thread; its answer comes back through the main looper.
        val end = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5000 ms, idling each time, until an answer is recorded; past
        // the deadline the single() below fails.
        do { Thread.sleep(10); shell.idle() } while (shell.callbacks("__importIntentResult").isEmpty() && System.currentTimeMillis() < end)

        // The copy keeps the uri's last path segment as its name, under intent-import in the cache
        // directory.
        val copy = File(shell.activity.cacheDir, "intent-import/logo.png")
        assertEquals(3L, copy.length())
        val answer = shell.callbacks("__importIntentResult").single()
        assertTrue(answer.startsWith("window.__importIntentResult && window.__importIntentResult(\"p1\",{\"ok\":true"))
        assertTrue(answer.contains("\"name\":\"logo.png\""))
    }

    // J79
    @Test
    fun googleWalletAnswersUnavailableAndASaveFails() {
        val shell = WebShell()
        val wallet = shell.bridge<GoogleWalletBridge>("GoogleWallet")
        wallet.isAvailable("w1")
        wallet.savePassesJwt("w2", "eyJhbGciOiJSUzI1NiJ9.pass")
        shell.idle()
        val answers = shell.callbacks("__googleWalletResult")
        // Availability is a successful answer whose "available" is false, not an error.
        assertTrue(answers.any { it.endsWith("(\"w1\",{\"ok\":true,\"available\":false})") })
        // The save of w2 is answered with ok false and error "save_failed".
        assertTrue(answers.any { it.contains("(\"w2\",{\"ok\":false,\"error\":\"save_failed\"") })
    }

    // J80
    @Test
    fun installReferrerReportsTheReferrer() {
        // The referrer is set on the client class for the whole process, so finally clears it for
        // later tests even when an assertion fails.
        InstallReferrerClient.setReferrer("utm_source=flyer")
        try {
            val shell = WebShell()
            shell.bridge<InstallReferrerBridge>("InstallReferrer").get("r1")
            shell.idle()
            val answer = shell.callbacks("__installReferrerResult").single()
            // This answer has a space after the request id, unlike the other bridges' answers, and
            // the match includes it.
            assertTrue(answer.contains("(\"r1\", {\"ok\":true,\"referrer\":\"utm_source=flyer\""))
        } finally {
            InstallReferrerClient.setReferrer(null)
        }
    }

    // J81
    @Test
    fun speechSendsTheFinalTextThenEndAndPausingEndsASession() {
        // RECORD_AUDIO is granted before start so the bridge may start recognising.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val shell = WebShell()
        val speech = shell.bridge<SpeechBridge>("AndroidSpeech")
        speech.start("s1", "en")
        shell.idle()
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("soup of the day")) }
        // The results go to the newest recognizer, the one start created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        shell.idle()
        // The map strips the "("s1"," prefix and the closing parenthesis, leaving the event JSON:
        // the final text, then end.
        assertEquals(
            listOf("{\"type\":\"final\",\"text\":\"soup of the day\"}", "{\"type\":\"end\"}"),
            shell.callbacks("__androidSpeechEvent").map { it.substringAfter("(\"s1\",").dropLast(1) })

        speech.start("s2", "en")
        shell.idle()
        // Pausing the activity while s2 runs must end that session with an end event.
        shell.controller.pause()
        shell.idle()
        assertTrue(shell.callbacks("__androidSpeechEvent").last().endsWith("(\"s2\",{\"type\":\"end\"})"))
    }

    @Test
    fun speechIgnoresAnUnknownRequestId() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val shell = WebShell()
        val speech = shell.bridge<SpeechBridge>("AndroidSpeech")
        speech.start("s1", "en")
        shell.idle()
        speech.stop("nobody")
        speech.cancel("nobody")
        shell.idle()
        // Stop and cancel with an id no session has send no events.
        assertTrue(shell.callbacks("__androidSpeechEvent").isEmpty())
        // Nor do they destroy the recognizer of the running session s1.
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    // J82
    @Test
    fun notificationSettingsOpensTheChannel() {
        val shell = WebShell()
        shell.bridge<NotificationSettingsBridge>("NotificationSettings").open("orders")
        shell.idle()
        val intent = shadowOf(shell.activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
        // The channel id reaches the settings intent unchanged.
        assertEquals("orders", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    // J84
    @Test
    fun paymentGuardShowsTheBlockedDialog() {
        val shell = WebShell()
        shell.bridge<BlockedModalBridge>("PaymentGuard").show()
        shell.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The message is compared in full, so any change of the text breaks this test.
        assertEquals("Payments are not available in the app. Please visit brandstudio.example to continue.", shadowOf(dialog).message)
    }

    @Test
    fun otaGuardAnswersWhatTheUserChose() {
        val shell = WebShell()
        shell.bridge<OtaGuardDialog>("OtaGuard").confirm("o1", "Update ready", "Reload the app now?")
        shell.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Update ready", shadowOf(dialog).title)
        // Clicking the positive button must answer confirmed true for request o1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shell.idle()
        assertTrue(shell.callbacks("__otaGuardResult").single().endsWith("(\"o1\",{\"ok\":true,\"confirmed\":true})"))
    }

    @Test
    fun downloadsSavesThePagesFileIntoDownloads() {
        val shell = WebShell()
        // NO_WRAP keeps the Base64 on one line inside the data URL passed to saveBase64.
        val data = Base64.encodeToString("Soup 4.50".toByteArray(), Base64.NO_WRAP)
        shell.bridge<DownloadsBridge>("AndroidDownloads").saveBase64("d1", "menu.txt", "text/plain", "data:text/plain;base64,$data")
        shell.idle()
        val answer = shell.callbacks("__androidDownloadsResult").single()
        // The JSON after the "("d1"," prefix, less the closing parenthesis, gives the path of the
        // saved file.
        val path = org.json.JSONObject(answer.substringAfter("(\"d1\",").dropLast(1)).getString("path")
        assertEquals("Soup 4.50", File(path).readText())
        assertTrue(answer.contains("\"name\":\"menu.txt\""))
    }

    @Test
    fun appLockSeesTheAppLeaveAndComeBack() {
        val shell = WebShell()
        val lock = shell.bridge<ScreenStateTracker>("AppLock")
        // isForeground follows pause and resume at once, with no idle between.
        assertTrue(lock.isForeground())
        shell.controller.pause()
        assertFalse(lock.isForeground())
        shell.controller.resume()
        assertTrue(lock.isForeground())
        // After coming back, lastAwayMs holds a non-negative time away.
        assertTrue(lock.lastAwayMs() >= 0)
    }

    @Test
    fun appHandoffOpensTheLinkInAnotherAppAndRefusesScript() {
        val shell = WebShell()
        val handoff = shell.bridge<AppHandoffBridge>("AppHandoff")
        handoff.open("h1", "https://maps.example/place/7")
        handoff.open("h2", "javascript:alert(1)")
        shell.idle()
        // Only the https link started an activity, as a plain ACTION_VIEW of that URL.
        val intent = shadowOf(shell.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://maps.example/place/7", intent.dataString)
        val answers = shell.callbacks("__appHandoffResult")
        assertTrue(answers.any { it.endsWith("(\"h1\",{\"ok\":true})") })
        // The javascript: URL is answered with error "bad_url" and opens nothing.
        assertTrue(answers.any { it.endsWith("(\"h2\",{\"ok\":false,\"error\":\"bad_url\"})") })
    }

    @Test
    fun deviceIntegrityAnswersUnavailable() {
        val shell = WebShell()
        shell.bridge<PlayIntegrityBridge>("DeviceIntegrity").requestToken("i1", "n-123")
        shell.idle()
        // A token request is answered with ok false, error "unavailable" and code -1.
        assertTrue(shell.callbacks("__deviceIntegrityResult").single().endsWith("(\"i1\",{\"ok\":false,\"error\":\"unavailable\",\"code\":-1})"))
    }
}
