package com.dorderio.app.utilities

import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.activity.ToolbarActivity

/** An upgrade screen as the app's upgrade activities are built: a ToolbarActivity running the engine. */
class UpgradeScreen : ToolbarActivity(), SubscriptionIab {
    override val billingHelper = BillingHelper()
    override var reason = "test"
    override var paymentMethod = PaymentMethod.GOOGLE
    override var cancelledOrderIds: Set<String> = emptySet()
    override var accountHoldOrderIds: Set<String> = emptySet()
    override var accountHoldProductIds: List<String>? = null
    override var purchasesToReplace: List<Purchase>? = null
    var subscribed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super<ToolbarActivity>.onCreate(savedInstanceState)
        super<SubscriptionIab>.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()
        super<SubscriptionIab>.onStart()
    }

    override fun onDestroy() {
        super<SubscriptionIab>.onDestroy()
        super<ToolbarActivity>.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)
        super<SubscriptionIab>.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<ToolbarActivity>.onActivityResult(requestCode, resultCode, data)
        super<SubscriptionIab>.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSubscribed(showBrandKitSetup: Boolean) {
        subscribed = true
    }
}
