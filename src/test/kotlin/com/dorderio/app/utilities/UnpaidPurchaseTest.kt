package com.dorderio.app.utilities

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.base.prefs
import com.dorderio.standin.StandInServerTest
import org.junit.After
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

/** The purchase engine on the billing stand-in and the stand-in server: what is not paid stays locked. */
@RunWith(RobolectricTestRunner::class)
class UnpaidPurchaseTest : StandInServerTest() {
    private lateinit var screen: UpgradeScreen

    @Before
    fun openUpgradeScreen() {
        val user = server.addUser("buyer${System.nanoTime()}@example.com", "secret123")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).putString("user_email", user.email).commit()
        // The test's own call: Play knows the product and its price; it sells nothing by itself.
        BillingClient.setTestSkuDetails(listOf(SkuDetails(
            """{"productId":"${ProductIds.proMonthly}","type":"subs","price":"$9.99","price_amount_micros":9990000,"price_currency_code":"USD"}"""
        )))
        screen = Robolectric.buildActivity(UpgradeScreen::class.java).setup().get()
        idle()
    }

    @After
    fun clearStandIn() {
        BillingClient.setTestSkuDetails(null)
        BillingClient.setTestNextFlowPurchase(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun purchaseTheBillingStandInReportsAsUnpaidLeavesTheFeatureLocked() {
        TapPaymentButton(screen, { ProductIds.proMonthly }, PaymentMethod.GOOGLE)()
        idle()

        assertEquals(ProductIds.proMonthly, screen.selectedProduct())
        assertEquals("Purchase cancelled", Analytics.records.last().name)
        assertNull(server.received.firstOrNull { it.path.endsWith("payment/validate") })
        assertFalse(screen.isUnlocked())
        assertFalse(screen.subscribed)
        assertFalse(isPro)
        assertFalse(canUsePremium())
    }

    @Test
    fun purchaseTheServerDoesNotValidateUnlocksNothing() {
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"${ProductIds.proMonthly}","purchaseToken":"tok-1","acknowledged":false}""", "sig")
        BillingClient.setTestNextFlowPurchase(purchase)

        screen.purchase(ProductIds.proMonthly, true)
        waitFor("the server's validation") { screen.responseCode != 0 }

        assertTrue(server.received.any { it.path.endsWith("payment/validate") })
        assertEquals(402, screen.responseCode)
        assertEquals(purchase, screen.retryPurchase)
        assertFalse(screen.isUnlocked())
        assertFalse(screen.subscribed)
        assertFalse(isPro)
    }
}
