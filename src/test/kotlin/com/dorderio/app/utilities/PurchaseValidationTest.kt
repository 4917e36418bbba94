/*
 * Feeds server refusals straight into PurchaseValidationHandler for an UpgradeBusinessActivity,
 * with no network round trip. Each case builds an ApiResponse from a status and a message, invokes
 * the handler as a function, and idles the main looper so posted UI work finishes. The tests then
 * read the screen's fields and the stored order-id sets.
 */
package com.dorderio.app.utilities

import android.os.Looper
import com.android.billingclient.api.Purchase
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The server's refusals of a Play purchase, as PurchaseValidationHandler handles them in the upgrade screen. */
@RunWith(RobolectricTestRunner::class)
class PurchaseValidationTest : com.dorderio.standin.StandInServerTest() {
    private lateinit var screen: com.dorderio.app.activity.UpgradeBusinessActivity
    /**
     * The orderId GPA.7 is the value the foreign and invalid order sets are expected to record.
     */
    private val purchase = Purchase("""{"orderId":"GPA.7","productId":"${ProductIds.proAnnual}","purchaseToken":"tok-7"}""", "sig")

    @Before
    fun openUpgradeScreen() {
        signIn(server.addUser("buyer${System.nanoTime()}@example.com", "secret1"))
        screen = Robolectric.buildActivity(com.dorderio.app.activity.UpgradeBusinessActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Owned purchases are set after setup, so the 400 case can check that this purchase gets
        // removed.
        screen.ownedPurchases = mutableListOf(purchase)
    }

    private fun answer(status: Int, justPurchased: Boolean) {
        // The handler takes positional arguments, and only justPurchased changes between tests.
        PurchaseValidationHandler(screen, false, purchase, null, null, true, justPurchased, true)(
            ApiResponse(JSONObject().put("message", "refused ($status)"), status)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun expiredPurchaseStaysLockedAndIsKeptForARetry() {
        // The count is taken first because Analytics.records may already hold entries; only the
        // difference of one is checked.
        val before = Analytics.records.count { it.name == "Purchase validation failed" }
        answer(402, justPurchased = true)
        // For 402 the status and message are copied to the screen, and the purchase is kept as
        // retryPurchase.
        assertEquals(402, screen.responseCode)
        assertEquals("refused (402)", screen.responseMessage)
        assertEquals(purchase, screen.retryPurchase)
        assertEquals(before + 1, Analytics.records.count { it.name == "Purchase validation failed" })
        assertFalse(screen.isUnlocked())
    }

    @Test
    fun orderOfAnotherAccountIsRecordedAsForeign() {
        answer(409, justPurchased = true)
        // A 409 is recorded in usagePrefs, a different store from the prefs used for invalid
        // orders below.
        assertTrue("GPA.7" in usagePrefs.loadStringSet("prefsKeyForeignOrderIds"))
        assertEquals(purchase, screen.retryPurchase)
        assertFalse(screen.isUnlocked())
    }

    @Test
    fun invalidatedOldPurchaseIsDisabledOnTheDevice() {
        answer(400, justPurchased = false)
        // A 400 for a purchase that was not just made records the order as invalid, drops it from
        // ownedPurchases and leaves nothing to retry.
        assertTrue("GPA.7" in prefs().loadStringSet("prefsKeyInvalidOrderIds"))
        assertFalse(screen.ownedPurchases!!.contains(purchase))
        assertNull(screen.retryPurchase)
        assertFalse(screen.isUnlocked())
    }
}
