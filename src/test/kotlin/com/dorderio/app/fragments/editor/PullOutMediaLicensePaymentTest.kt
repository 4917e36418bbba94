/*
 * Shares a design from DesignEditorActivity to Instagram and checks the PullOutMediaLicensePayment
 * fragment that then fills the editor's panel. The helpers build the editor, report the page as
 * loaded, install Instagram, pick it in the export sheet, and answer the WebView's
 * licensed-elements query with a JSON array of paid photos. Prices come from SKU details set on
 * BillingClient, matched by each photo's price_code. The tests cover a refused card, the price,
 * credit and asset switches, and a two-item cart whose remove control updates the list and total.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.core.util.jsonString
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.android.billingclient.api.BillingClient
import com.dorderio.app.fragments.library.BrandAssetsOnClickListener
import com.dorderio.app.utilities.usesCompanyAssets
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

/** J35/J64: sharing a design with a paid stock photo asks for its licence first; the unpaid Stripe stand-in leaves it unlicensed. */
@RunWith(RobolectricTestRunner::class)
class PullOutMediaLicensePaymentTest : StandInServerTest() {

    /**
     * The SKU details are set through the BillingClient class, not an instance, so they are
     * cleared after each test.
     */
    @After
    fun stop() = BillingClient.setTestSkuDetails(null)

    /** A design's editor whose page has a paid stock photo, shared to Instagram: the licence pull-out in its panel. */
    private fun sharedToInstagram(licensed: String = """[{"id": "p1", "paid": true, "provider": "sstk", "price_code": "standard"}]"""): Pair<DesignEditorActivity, PullOutMediaLicensePayment> {
        // encodedId matches both argProjectId and the book_id reported as loaded below.
        val project = Project().apply { encodedId = "abc123"; title = "Flyer" }
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
            .putExtra("argProject", jsonString(project)).putExtra("argProjectId", "abc123")
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        // The page's "loaded" event arrives through the editor's bridge before any share is
        // attempted.
        editor.EditorBridge().onEvent("loaded", """{"book_id": "abc123"}""")
        // Registers Instagram with the shadow package manager before the share.
        shadowOf(editor.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.instagram.android" })
        shareToInstagram(editor, licensed)
        // single() fails if the share produced no pull-out or more than one.
        return editor to editor.supportFragmentManager.fragments.filterIsInstance<PullOutMediaLicensePayment>().single()
    }

    /**
     * Kept separate from sharedToInstagram so the last test can share a second time on the same
     * editor.
     */
    private fun shareToInstagram(editor: DesignEditorActivity, licensed: String) {
        // Share, then Instagram in the export sheet: the page is asked for the design's licensed media, a paid stock photo.
        editor.findViewById<android.view.View>(R.id.bShare).performClick()
        // The export sheet is the latest dialog; its content's first child holds the target rows,
        // and Instagram is chosen by its text.
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        sheet.findViewById<android.view.ViewGroup>(android.R.id.content).let { content ->
            val rows = content.getChildAt(0) as android.view.ViewGroup
            (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "Instagram" }.performClick()
        }
        val page = shadowOf(editor.findViewById<android.webkit.WebView>(R.id.webView))
        // The Instagram tap must leave this licensed-elements query as the last script run in the
        // WebView.
        assertEquals("AppBridge.editor.get('elements', 'licensed')", page.lastEvaluatedJavascript)
        // Hands the JSON reply to the script's callback as the page would; the default lists one
        // paid photo, p1, priced by code "standard".
        page.lastEvaluatedJavascriptCallback.onReceiveValue(licensed)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sharingADesignWithAPaidPhotoShowsTheLicencePullOutAndAnUnpaidCardLeavesItLocked() {
        val (editor, pullOut) = sharedToInstagram()
        val view = pullOut.requireView()
        assertEquals(editor.getString(R.string.buy_and_share), view.findViewById<TextView>(R.id.bOrder).text.toString())
        assertEquals(editor.getString(R.string.download_watermarked_draft), view.findViewById<TextView>(R.id.bSkip).text.toString())
        // One licenseable per paid entry in the reply.
        assertEquals(listOf("p1"), pullOut.licenseables.map { it.licenseId })

        // Fills the card widget's first three text fields in order before the order button is
        // tapped.
        val card = view.findViewById<com.stripe.android.view.CardMultilineWidget>(R.id.cardInput)
        (card.getChildAt(0) as TextView).text = "4242424242424242"
        (card.getChildAt(1) as TextView).text = "12/40"
        (card.getChildAt(2) as TextView).text = "123"
        view.findViewById<TextView>(R.id.bOrder).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // After the refused card the pull-out stays unlicensed and leaves its processing state,
        // with an alert naming Stripe.
        assertTrue(pullOut.isNotLicensed)
        assertTrue(!pullOut.isProcessing)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("Stripe is not available"))
        // The editor's licence record for p1 still says paid, and no licences request reached the
        // server.
        assertTrue(editor.licenses.getValue("p1").paid)
        assertTrue(server.received.none { it.path.contains("business/marketplace/licenses") })

        // A watermarked draft instead: the share goes on unlicensed (the export service starts).
        view.findViewById<TextView>(R.id.bSkip).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Skipping starts DownloadProjectService, the export without a licence.
        assertEquals(com.dorderio.app.network.DownloadProjectService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        // The pull-out leaves the editor's panel; the editor stays.
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel) == null)
        // Only the panel is emptied; the activity itself keeps running.
        assertTrue(!editor.isFinishing)
    }

    @Test
    fun thePullOutShowsPriceAndCreditsAndItsButtonsSwitchTheAssetsAndOpenTheCreditPurchase() {
        // Two credits on the user give the "You have 2 credits" line below.
        signIn(server.addUser("lic${System.nanoTime()}@example.com", "secret1").apply { credits = 2 })
        // productId "standard" matches p1's price_code; 2,990,000 micros is 2.99 dollars.
        BillingClient.setTestSkuDetails(listOf(com.android.billingclient.api.SkuDetails(org.json.JSONObject().put("productId", "standard")
            .put("type", "inapp").put("price", "$2.99").put("price_amount_micros", 2_990_000).put("price_currency_code", "USD").toString())))
        val (editor, pullOut) = sharedToInstagram()
        val view = pullOut.requireView()
        assertEquals("$2.99", view.findViewById<TextView>(R.id.tvPrice).text.toString())
        assertEquals("You have 2 credits", view.findViewById<TextView>(R.id.tvAvailableCredits).text.toString())

        view.findViewById<TextView>(R.id.bContext).performClick()
        // Picks the workspace entry in the context button's popup, which relabels the button and
        // turns on company assets.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(BrandAssetsOnClickListener.WORKSPACE_ASSETS, 0)
        assertEquals(editor.getString(R.string.workspace_assets), view.findViewById<TextView>(R.id.bContext).text.toString())
        assertTrue(usesCompanyAssets())

        view.findViewById<TextView>(R.id.bBuyCredit).performClick()
        // Buying credits opens CreditOfferActivity and leaves the photo unlicensed.
        assertEquals("com.dorderio.app.activity.CreditOfferActivity", shadowOf(editor).nextStartedActivity.component?.className)
        assertTrue(pullOut.isNotLicensed)
    }

    @Test
    fun thePullOutListsTheCartsItemsAndARowsRemoveTakesItOutOfTheListAndTheTotal() {
        signIn(server.addUser("cart${System.nanoTime()}@example.com", "secret1"))
        // One SKU per price_code in the two-photo reply below.
        BillingClient.setTestSkuDetails(listOf(sku("standard", "$2.99", 2_990_000), sku("premium.p2", "$4.99", 4_990_000)))
        // Only p1 has a url and thumbnail, so only its requests are awaited.
        val twoPhotos = """[{"id": "p1", "paid": true, "provider": "sstk", "price_code": "standard", "url": "${server.url}stock/p1.jpg", "thumb_url": "${server.url}stock/p1-thumb.jpg"}, {"id": "p2", "paid": true, "provider": "sstk", "price_code": "premium.p2"}]"""
        val (editor, pullOut) = sharedToInstagram(twoPhotos)
        val view = pullOut.requireView()
        // Reads each row's price, in adapter order.
        val prices = { (0 until pullOut.recyclerView.adapter!!.itemCount).map { pullOut.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvPrice).text.toString() } }
        assertEquals(listOf("$2.99", "$4.99"), prices())
        // The total adds the two SKUs: 2,990,000 + 4,990,000 micros gives $7.98.
        assertEquals("$7.98", view.findViewById<TextView>(R.id.tvPrice).text.toString())
        waitFor("the row's thumbnail asked for") { server.received.any { it.path.endsWith("stock/p1-thumb.jpg") } }

        // A tap on a row opens the viewer; its remove control takes the item out of the list and the total.
        pullOut.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A tapped row opens an ImageViewer fragment, which then requests p1's full image.
        assertTrue(editor.supportFragmentManager.fragments.any { it is com.dorderio.app.fragments.library.ImageViewer })
        waitFor("the viewer's image asked for") { server.received.any { it.path.endsWith("stock/p1.jpg") } }
        pullOut.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.bRemove).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Removing row 0 drops p1, leaving p2 alone in the list and the total.
        assertEquals(listOf("p2"), pullOut.licenseables.map { it.licenseId })
        assertEquals(listOf("$4.99"), prices())
        assertEquals("$4.99", view.findViewById<TextView>(R.id.tvPrice).text.toString())

        // Share again while the pull-out shows: it stays the only one.
        shareToInstagram(editor, twoPhotos)
        // A second share while the pull-out shows keeps the same instance in the panel rather than
        // adding another.
        assertSame(pullOut, editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel))
        assertTrue(pullOut.isNotLicensed)
    }

    /**
     * Builds in-app SKU details in US dollars from a product id, display price and micros.
     */
    private fun sku(id: String, price: String, micros: Long) = com.android.billingclient.api.SkuDetails(org.json.JSONObject().put("productId", id)
        .put("type", "inapp").put("price", price).put("price_amount_micros", micros).put("price_currency_code", "USD").toString())
}
