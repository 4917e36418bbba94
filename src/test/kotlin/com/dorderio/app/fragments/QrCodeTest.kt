/*
 * Drives the QR code dialog inside a ContainerActivity and checks link validation, the preview and
 * the free-user check on save. Each test first calls open, which shows the dialog and drains the
 * main looper so the fragment is attached. It then enters text through the type helper and asserts
 * on field errors, the save button's state, the preview WebView and the view model's content.
 */
package com.dorderio.app.fragments

import android.webkit.WebView
import android.widget.RadioGroup
import com.dorderio.app.DialogScreen
import com.dorderio.app.viewmodel.qrcode.QrViewTextField
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The QR code dialog: a link becomes a code in the preview, a wrong link is refused, a contact card is locked for a free user. */
@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    /**
     * Built as a field, and JUnit makes a new test instance for each test, so every test gets its
     * own setup activity.
     */
    private val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()

    private fun open(): QrCode {
        activity.showDialog(DialogScreen.QR_CODE)
        ShadowLooper.idleMainLooper()
        // single throws if no QrCode fragment or more than one is attached, so a second dialog
        // left open would fail the test here.
        return activity.supportFragmentManager.fragments.filterIsInstance<QrCode>().single()
    }

    private fun QrCode.type(layout: TextInputLayout, text: String) {
        layout.editText!!.setText(text)
        // Advances the looper clock by 400 ms after setting the text, so main-thread work posted
        // with a delay up to that long runs before the caller asserts.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aLinkIsShownAsACodeAndAWrongOneIsRefused() {
        val qr = open()
        val url = qr.textLayouts[QrViewTextField.Url]!!
        val save = qr.requireView().findViewById<android.view.View>(R.id.bQrSave)

        qr.type(url, "not a link")
        assertEquals(activity.getString(R.string.invalid_url), url.error?.toString())
        assertFalse(save.isEnabled)

        qr.type(url, "https://dorderio.example/menu")
        assertEquals(null, url.error)
        assertTrue(save.isEnabled)
        // Reads the HTML last passed to the preview WebView's loadData through its shadow; an svg
        // tag in it shows that a code was drawn.
        val page = shadowOf(qr.requireView().findViewById<WebView>(R.id.wvQrPreview)).lastLoadData.data
        assertTrue(page.contains("<svg"))
    }

    @Test
    fun aContactCardOpensTheUpgradeForAFreeUser() {
        val qr = open()
        val modes = qr.requireView().findViewById<RadioGroup>(R.id.rgQrMode)
        // Clicks the last child of the mode group, whatever the number of modes, which these
        // assertions treat as the contact card mode.
        modes.getChildAt(modes.childCount - 1).performClick()
        // Drains the work queued by the click before the name and phone fields are looked up.
        ShadowLooper.idleMainLooper()
        qr.type(qr.textLayouts[QrViewTextField.FirstName]!!, "Ann")
        qr.type(qr.textLayouts[QrViewTextField.Phone]!!, "+44 20 7946 0000")
        // The content starts with the name field and then the phone field, each ended by a
        // semicolon.
        assertTrue(qr.viewModel.state.value.content.startsWith("MECARD:N:Ann;TEL:+44 20 7946 0000;"))

        qr.requireView().findViewById<android.view.View>(R.id.bQrSave).performClick()
        assertEquals("com.dorderio.app.activity.UpgradeOfferActivity", shadowOf(activity).nextStartedActivity.component?.className)
        // After the upgrade screen is started, the dialog is still added to the activity.
        assertTrue(qr.isAdded)
    }
}
