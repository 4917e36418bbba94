/*
 * Walks the print ordering flow through Robolectric against a local test server. The first test
 * opens the design editor, plays the web page's part by feeding bridge events by hand, and steps
 * through the image, bleed and proof panels until the delivery screen is started with the order.
 * The second starts at the delivery screen with the shared order JSON, saves an address, picks a
 * shipping method and reaches payment, where the card is refused. A fresh user is created and
 * signed in before each test.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.dorderio.app.fragments.editor.PullOutPrintBleed
import com.dorderio.app.fragments.editor.PullOutPrintImages
import com.dorderio.app.fragments.editor.PullOutPrintProof
import com.dorderio.app.model.Project
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.jsonString
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import models.PrintOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * J70: the editor's print-ready steps (image quality, bleed, PDF proof and the print terms) for a
 * design of the stand-in server, the page answering as the web editor would. J71: the delivery step
 * saves the address (with the country typed, not the locale's) and lists the shipping methods; the payment step pays through the unpaid Stripe
 * stand-in, so no order is confirmed.
 */
@RunWith(RobolectricTestRunner::class)
class PrintOrderTest : StandInServerTest() {
    private lateinit var user: StandInServer.User
    /**
     * Both tests share this order: the first expects the page's order to reach the delivery screen
     * with uid po7, and the second passes it straight in as argPrintOrder.
     */
    private val order = """{"id": 7, "uid": "po7", "size": "A5", "paper": "silk", "coating": "none",
        "price": {"amount": 1500, "currency": "GBP"}, "details": {"ids": [0]}}"""

    @Before
    fun signInUser() {
        // nanoTime makes the address unique, so repeated runs never collide with an existing user
        // on the server.
        user = server.addUser("print${System.nanoTime()}@example.com", "secret123")
        signIn(user)
    }

    /**
     * Plays an event from the web page through the editor's bridge, then idles the main looper so
     * whatever the bridge posted has run before the test checks anything.
     */
    private fun DesignEditorActivity.pageSays(event: String, json: String?) {
        EditorBridge().onEvent(event, json)
        ShadowLooper.idleMainLooper()
    }

    /**
     * The current print step is whichever fragment sits in the editor panel, so a step change
     * shows up as a different fragment class here.
     */
    private fun DesignEditorActivity.step() = supportFragmentManager.findFragmentById(R.id.flEditorPanel)

    @Test
    fun printChecksLeadToTheDeliveryStep() {
        // The printable flag is set so that the design passes the printable check the editor
        // fetches before printing.
        val design = server.addDesign(user, "Flyer").put("is_printable", true)
        // Round-trips the server's design through Project so the extra has the shape the app
        // itself serialises.
        val project = jsonString(design.toString().fromJson(object : TypeToken<Project>() {})!!)
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
            .putExtra("argProject", project).putExtra("argProjectId", design.getString("encoded_id"))
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        // Storage permissions are granted up front so the flow does not stop to ask for them.
        shadowOf(editor.application).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

        // Print in the export sheet: the design is saved, its printable flag fetched, then the page is asked to open the
        // printing of page 1 and answers with the order.
        editor.findViewById<View>(R.id.bShare).performClick()
        // The export sheet is the latest dialog; the first child of its content holds one TextView
        // per action, and the print row is found by its label.
        val rows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == editor.getString(R.string.print) }.performClick()
        // The editor first asks the page to save; nothing further happens until the test answers
        // save.ok.
        assertEquals("AppBridge.editor.call('save')", shadowOf(editor.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript)
        editor.pageSays("save.ok", null)
        // The fetch of the design runs off the main thread, so the test polls until the editor has
        // asked the page to open printing.
        waitFor("the print-ready checks") { shadowOf(editor.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript.contains("printing.open") }
        assertTrue(server.received.any { it.method == "GET" && it.path.endsWith("designs/" + design.getString("encoded_id")) })
        assertTrue(shadowOf(editor.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript.contains("printing.open"))
        // The page answers with the order wrapped under an order key, which moves the editor into
        // the get-print-ready panel.
        editor.pageSays("printing.opened", """{"order": $order}""")
        assertEquals(editor.getString(R.string.get_print_ready), editor.findViewById<TextView>(R.id.tvEditorActionTitle).text.toString())

        // Step 1: image quality, checked by the page.
        val images = editor.step() as PullOutPrintImages
        // Polls because the images step asks the page to check images only after it is shown.
        waitFor("the image check") { shadowOf(editor.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript.contains("printing.checkImages") }
        editor.pageSays("printing.images", """{"passed": true}""")
        val next = images.requireView().findViewById<Button>(R.id.bContinue)
        assertEquals(editor.getString(R.string.action_continue), next.text.toString())
        next.performClick()
        ShadowLooper.idleMainLooper()

        // Step 2: bleed, checked by the page.
        assertTrue(editor.step() is PullOutPrintBleed)
        editor.pageSays("printing.bleed", """{"ok": true}""")
        ShadowLooper.idleMainLooper()

        // Step 3: the proof is rendered by the server and downloaded; the terms must be accepted.
        val proof = editor.step() as PullOutPrintProof
        // success turns true once the server-rendered proof is downloaded; item is then the local
        // file path.
        waitFor("the proof downloaded") { proof.success == true }
        // A PDF starts with the five bytes %PDF-, which confirms a real PDF was saved.
        assertTrue(java.io.File(proof.item!!).readBytes().let { String(it, 0, 5) } == "%PDF-")
        val view = proof.requireView()
        // With neither box ticked, Continue only shows the terms toast and starts no screen.
        view.findViewById<Button>(R.id.bContinue).performClick()
        assertEquals(editor.getString(R.string.terms_must_be_accepted_to_proceed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(editor).nextStartedActivity)

        view.findViewById<CheckBox>(R.id.cbSatisfied).isChecked = true
        view.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        view.findViewById<Button>(R.id.bContinue).performClick()
        // Both boxes ticked: Continue now starts the delivery screen, carrying the order as JSON.
        val delivery = shadowOf(editor).nextStartedActivity
        assertEquals(OrderPrintDeliveryActivity::class.java.name, delivery.component?.className)
        assertEquals("po7", delivery.getStringExtra("argPrintOrder").fromJson(object : TypeToken<PrintOrder>() {})!!.uid)
    }

    @Test
    fun deliveryThenPaymentIsRefusedByTheUnpaidStandIn() {
        // Requests sent before this test are skipped by dropping this many entries from the log.
        val before = server.received.size
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderPrintDeliveryActivity::class.java).putExtra("argPrintOrder", order)
        val delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity::class.java, intent).setup().get()
        val street = delivery.findViewById<EditText>(R.id.etAddress)

        // An empty street is a mistake the form shows on the field; nothing is sent.
        delivery.findViewById<Button>(R.id.bContinue).performClick()
        assertNotNull(street.error)
        // Only an address POST would show that the form was sent, so none must appear.
        assertTrue(server.received.drop(before).none { it.path.endsWith("/print/addresses") && it.method == "POST" })

        street.setText("1 High Street")
        delivery.findViewById<EditText>(R.id.etPostcode).setText("AB1 2CD")
        // Typed in lower case; the saved address is expected to carry GB, taken from this field
        // rather than the device locale.
        delivery.findViewById<EditText>(R.id.etCountry).setText("gb")
        delivery.findViewById<TextInputLayout>(R.id.tilPhoneNumber).editText!!.setText("0123456789")
        delivery.findViewById<Button>(R.id.bContinue).performClick()
        val methods = delivery.findViewById<RadioGroup>(R.id.rgShippingMethods)
        // The address save and the shipping lookup finish asynchronously, so the test waits for
        // both methods to be listed.
        waitFor("the shipping methods") { methods.childCount == 2 }
        assertEquals("1 High Street", server.printAddresses[user.id]!!.single().getString("street"))
        assertEquals("GB", server.printAddresses[user.id]!!.single().getString("country_code"))

        (methods.getChildAt(0) as RadioButton).isChecked = true
        delivery.findViewById<Button>(R.id.bContinue).performClick()
        val started = waitForStarted(delivery)
        assertEquals(OrderPrintPaymentActivity::class.java.name, started.component?.className)

        // Payment: order total with shipping, then a card the Stripe stand-in does not take.
        val payment = Robolectric.buildActivity(OrderPrintPaymentActivity::class.java, started).setup().get()
        // The shown total includes the chosen shipping, so it is higher than the order's own 1500.
        assertEquals("GBP 19.50", payment.findViewById<TextView>(R.id.tvPrice).text.toString())
        val card = payment.findViewById<View>(R.id.cardInput) as android.view.ViewGroup
        (card.getChildAt(0) as EditText).setText("4242424242424242")
        (card.getChildAt(1) as EditText).setText("12/34")
        (card.getChildAt(2) as EditText).setText("123")
        payment.findViewById<Button>(R.id.bOrder).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast()?.contains("Stripe is not available") == true }
        assertNull(shadowOf(payment).nextStartedActivity)
        // No charge request means the refusal happened before anything reached the payment
        // endpoint.
        assertTrue(server.received.drop(before).none { it.path.endsWith("/payment/charges") })
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so the intent is kept
     * inside the wait rather than fetched again afterwards.
     */
    private fun waitForStarted(activity: android.app.Activity): Intent {
        var intent: Intent? = null
        waitFor("the next screen") { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }
}
