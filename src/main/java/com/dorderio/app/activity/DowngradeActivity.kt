package com.dorderio.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dp
import com.dorderio.menus.R
import store.Products

/**
 * Keep or cancel the Play subscription (opened from Settings, "argFromInApp"). Its button checks the
 * purchases Play reports for the account (DowngradeActivityOnClickListener): an owned subscription
 * is cancelled in Play's own subscription page, which this screen opens (result OK); with none the
 * screen says nothing was found and its button closes it.
 */
class DowngradeActivity : ToolbarActivity() {

    /** After the check, the button only closes the screen. */
    var finishOnAction = false

    private var retries = 0
    private val owned = BillingHelper()

    lateinit var tvMessage: TextView
    lateinit var bDowngrade: Button

    override fun onCreateView(savedInstanceState: Bundle?) {
        setTitle(R.string.cancel_subscription)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(24.dp, 24.dp, 24.dp, 24.dp)
        }
        tvMessage = TextView(this).apply {
            id = R.id.tvMessage
            setText(R.string.you_will_be_now_taken_to_the_play_store_where_you_can_cancel_your_subscription)
        }
        bDowngrade = Button(this).apply {
            setText(R.string.cancel_subscription)
            setOnClickListener(DowngradeActivityOnClickListener(this@DowngradeActivity))
        }
        content.addView(tvMessage)
        content.addView(bDowngrade)
        container?.addView(content)
    }

    /** A failed check may be retried twice. */
    fun isRetryEnabled(): Boolean = retries++ < 2

    fun shouldOfferSupport(): Boolean = isSignedIn()

    /** Shows the check's progress and reads the subscriptions Play reports once billing answers. */
    fun showProgress(messageRes: Int, titleRes: Int) {
        showProgress("${getString(titleRes)}: ${getString(messageRes)}")
        owned.connect(this, { _, _ -> }) { setup ->
            if (setup.responseCode != BillingClient.BillingResponseCode.OK) return@connect
            owned.queryPurchases(BillingClient.SkuType.SUBS) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchases
                hideProgress()
                finishOnAction = true
                bDowngrade.setText(R.string.done)
                val sku = purchases.flatMap { it.skus }.firstOrNull { it in Products.ALL }
                if (sku == null) {
                    tvMessage.setText(R.string.nothing_found)
                } else {
                    tvMessage.setText(R.string.you_have_an_active_subscription)
                    setResult(RESULT_OK)
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=$packageName")))
                }
            }
        }
    }

    override fun onDestroy() {
        owned.release()
        super.onDestroy()
    }

    /** Checks again: the failed check's helper is released and the button's check runs anew. */
    inner class DowngradeActivityRetry(private val billingHelper: BillingHelper) : () -> Unit {
        override fun invoke() {
            billingHelper.dispose()
            bDowngrade.performClick()
        }
    }
}
