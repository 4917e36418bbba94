package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Logger
import com.dorderio.menus.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Card checkout through Stripe for a screen (the card payment dialogs): the card is turned into a
 * Stripe token, and the token with the order ([sendPayment]'s parameters) goes to the server, which
 * charges it. Only the server's answer counts as paid ([onPaymentConfirmed]); every failure is shown.
 */
interface Stripe : ApiResultCallback<Token> {

    val product: String
    val reason: String
    val price: Double?
    val progressView: View?
    val titleResId: Int?
    val isDialogCancelable: Boolean

    fun getSubtitle(): String?
    fun getProductName(): CharSequence?
    fun getToolbarActivity(): ToolbarActivity?

    /** Sends the order paid with card token [tokenId] (or Google Pay token [gToken]). */
    fun sendPayment(tokenId: String?, gToken: String? = null)

    fun configureDialog(db: AlertDialog.Builder)
    fun bindPayButton(d: AlertDialog)
    fun isCardPaymentEnabled(): Boolean
    fun clearViewCache()
    fun notifyDismissed()
    fun onPaymentMethodSelected(method: PaymentMethod)

    /** The server charged the order; true when the screen handled it. */
    fun onPaymentConfirmed(data: JSONObject?, joParams: JSONObject): Boolean = false

    /** The card entry of the screen's view. */
    val cardWidget: CardMultilineWidget? get() = (this as? Fragment)?.view?.let { findCard(it) }

    private fun findCard(view: View): CardMultilineWidget? = when (view) {
        is CardMultilineWidget -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findCard(view.getChildAt(it)) }
        else -> null
    }

    /** The publishable key PaymentConfiguration was set up with. */
    fun stripeKey(): String? = getToolbarActivity()?.let { runCatching { PaymentConfiguration.getInstance(it).publishableKey }.getOrNull() }

    fun createStripe(key: String): com.stripe.android.Stripe? = getToolbarActivity()?.let { com.stripe.android.Stripe(it, key) }

    fun onSaveInstanceState(outState: Bundle) {}

    /** Sets up the card entry once the view exists. */
    fun onCreateView(savedInstanceState: Bundle?) {
        val activity = getToolbarActivity() ?: return
        if (stripeKey() == null) PaymentConfiguration.init(activity, activity.getString(R.string.print_stripe_key_test))
        onStripeReady()
    }

    fun onStripeReady() {
        setProgressVisible(false)
    }

    /** Pays with the card entered in [cardWidget]. */
    fun CardMultilineWidget.pay(readyOnly: (() -> Unit)?) {
        this@Stripe.pay(readyOnly)
    }

    /** Turns the entered card into a token ([onSuccess]); an incomplete card is reported at once. */
    fun pay(readyOnly: (() -> Unit)?) {
        val widget = cardWidget ?: return
        val card = widget.cardParams
        if (card == null) {
            showMessage(widget.context.getString(R.string.please_check_your_card_details), false)
            return
        }
        readyOnly?.invoke()
        val stripe = createStripe(stripeKey() ?: return) ?: return
        setProgressVisible(true)
        stripe.createCardToken(card, callback = this)
    }

    override fun onError(e: Exception) {
        setProgressVisible(false)
        Logger.warning("Stripe: ${e.message}")
        showError("stripe", userFacingErrorOf(e), null)
    }

    /** Charges the order on the server; its answer decides (2xx and a confirmation) whether it is paid. */
    fun processPayment(
        tokenId: String?, gToken: String?, joParams: JSONObject, method: PaymentMethod = PaymentMethod.CARD,
        showSuccessMessage: Boolean = true, showErrorMessage: Boolean = true
    ) {
        val activity = getToolbarActivity() ?: return
        tokenId?.let { joParams.put("token", it) }
        gToken?.let { joParams.put("google_pay_token", it) }
        joParams.put("method", method.processorName())
        setProgressVisible(true)
        FirestarterK<JSONObject>(activity, "payment/charges", joParams.toString().toRequestBody("application/json".toMediaType())) { response ->
            setProgressVisible(false)
            val body = response.data as? JSONObject
            if (response.status in 200..299 && body != null) {
                if (!onPaymentConfirmed(body, joParams) && showSuccessMessage) showMessage(activity.getString(R.string.payment_successful), false)
            } else if (showErrorMessage) {
                showError("payment", body?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: activity.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc), joParams)
            }
        }
    }

    fun showError(errorSource: String, error: String, errorDetails: JSONObject?) {
        Logger.warning("Payment error ($errorSource): $error ${errorDetails ?: ""}")
        showMessage(error, false)
    }

    fun setProgressVisible(progressVisible: Boolean) {
        progressView?.visibility = if (progressVisible) View.VISIBLE else View.GONE
    }

    /** Shows [message] in the screen's message line (R.id.tvMessage), or as a toast without one. */
    fun showMessage(message: String, isProgress: Boolean) {
        setProgressVisible(isProgress)
        val line = (this as? Fragment)?.view?.findViewById<TextView>(R.id.tvMessage)
        if (line != null) {
            line.text = message
            line.visibility = View.VISIBLE
        } else getToolbarActivity()?.let { com.dorderio.core.util.toast(it, message) }
    }
}

/** The message of a failed Stripe call that the user may read. */
fun userFacingErrorOf(e: Exception): String = e.message ?: e.javaClass.simpleName
