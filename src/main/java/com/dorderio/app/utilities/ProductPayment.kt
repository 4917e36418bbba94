/*
 * Runs a paid product purchase and records its outcome for classes that already implement
 * StripePayment and supply the product, price, currency, reason and a progress view.
 * showPaymentSheet passes a Stripe SetupIntent to the implementer's processSetupIntent.
 * processPayment charges either that intent or credits alone on the background dispatcher, then
 * sorts the response into success or one of several failure paths. Every path that makes a request
 * ends in onPaymentFinished, which writes the purchase flag and the analytics events.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.core.os.bundleOf
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.responseDescription
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getResourceString
import com.dorderio.core.base.putPref
import com.dorderio.core.util.Logger
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.toDebugString
import com.dorderio.menus.R
import com.stripe.android.model.SetupIntent
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.util.Currency

interface ProductPayment : StripePayment {

    /**
     * Shown while the payment request runs and hidden as soon as it returns, whatever the outcome.
     */
    val progressMain: View?

    val reason: String

    val product: String

    /**
     * A null price leaves showPaymentSheet doing nothing and is reported to analytics as -1.0.
     */
    val price: Double?

    val currency: String?

    fun onPaymentFinished(success: Boolean) {
        // Only a successful payment sets the made-purchase preference and tells the activity, but
        // analytics is logged for failures too.
        if (success) {
            putPref(getPrefs(), "prefsKeyMadePurchase", true)
            activity?.purchaseSuccess(true)
        }

        val flow = paymentFlow
        val product = product
        // Fallbacks keep analytics fields non-null: a null price becomes -1.0 and a null currency
        // becomes USD.
        val price = price?.toDouble() ?: -1.0
        val currency = currency ?: "USD"
        val reason = reason

        Analytics.logPayment(success, flow, product, price, currency, reason)

        // The revenue event needs a positive amount, so a null price (-1.0) or a price of 0 skips
        // it even on success.
        if (success && price > 0) {
            FacebookPurchaseLogger.logPurchase(
                BigDecimal.valueOf(price),
                Currency.getInstance(currency),
                bundleOf(
                    "flow" to flow,
                    "product" to product,
                    "reason" to reason
                )
            )
        }
    }

    fun trackCheckout() {
        // Uses the same -1.0 and USD fallbacks as onPaymentFinished, so checkout and payment
        // events carry matching values.
        Analytics.logCheckout(paymentFlow, product, price?.toDouble() ?: -1.0, currency ?: "USD", reason)
    }

    suspend fun processPayment(
        setupIntent: SetupIntent?,
        joParams: JSONObject,
        method: PaymentMethod = PaymentMethod.CARD,
        payingWithCredits: Boolean = false,
        payingOnlyWithCredits: Boolean = false
    ) = withContext<Unit>(backgroundDispatcher()) {
        // With no SetupIntent and payingOnlyWithCredits false, nothing is requested and no
        // callback fires.
        if (setupIntent != null || payingOnlyWithCredits) {
            if (progressMain?.visibility != View.VISIBLE)
                progressMain?.applyVisibility(View.VISIBLE)

            // A null SetupIntent here implies a credits-only payment, so the credits endpoint is
            // used.
            val response = if (setupIntent == null)
                Dorderio.paymentRepository.payWithCredits(joParams)
            else
                Dorderio.paymentRepository.payWithSetupIntent(setupIntent, joParams)

            progressMain?.applyVisibility(View.GONE)

            val statusCode = response.code

            // Success needs both a status below 300 and the implementer's isValidResponse check. A
            // 200 whose body fails validation falls through to the failure branches.
            val success =
                response.code < HttpURLConnection.HTTP_MULT_CHOICE
                        && isValidResponse(response.data as? JSONObject, joParams)

            if (success) {
                Logger.debug("jsonResult: ${response.data}")

                onPaymentFinished(true)

                Event(
                    "cmdNotifyPaymentSuccessful",
                    product,
                    statusCode,
                    joParams.toString(),
                    response.data
                ).send()

                if (payingWithCredits)
                    activity?.refreshCredits()
            } else if (response.isError) {
                onPaymentFinished(false)

                onPaymentFailed()

                showCommonError(getResourceString(R.string.please_check_your_connection))
            } else {
                // A 400 with a string body that is non-empty once quotes are removed is shown to
                // the user. A body of just two quotes fails this test and is caught by the later
                // String branch.
                if (
                    statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                        && response.data is String
                        && response.data.replace("\"", "").isNotEmpty()
                ) {
                    Logger.error(Exception("Process $method payment failed for ${setupIntent?.toDebugString()}, status $statusCode ${response.data}"))

                    onPaymentFinished(false)

                    onPaymentFailed()

                    showCommonError(response.data.removeSurrounding("\""), true)
                } else if (response.data is JSONObject && response.data.has("message")) {
                    Logger.error(Exception("Process $method payment failed for ${setupIntent?.toDebugString()}, status $statusCode ${response.data}"))

                    onPaymentFinished(false)

                    onPaymentFailed()

                    val reason = response.data.getString("message")

                    // A server message is shown to the user only for status 400. Other statuses
                    // only log it as a payment event.
                    if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
                        showCommonError(reason, true)
                    else
                        logPaymentEvent("stripe", reason, joParams)
                } else if (response.data is String) {
                    Logger.error(Exception("Process $method payment failed for ${setupIntent?.toDebugString()}, status $statusCode ${response.data}"))

                    onPaymentFinished(false)

                    onPaymentFailed()

                    // Any other string body is logged with its surrounding quotes removed and is
                    // not shown to the user.
                    logPaymentEvent("stripe", response.data.removeSurrounding("\""), joParams)
                } else {
                    // Unrecognised response: only report a failure if the user is not simply offline
                    activity.userNeedsToGoOnline { userNeedsToGoOnline ->
                        if (!userNeedsToGoOnline) {
                            Logger.error(Exception("Process $method payment failed for ${setupIntent?.toDebugString()}, status $statusCode ${responseDescription(response.data)}"))

                            onPaymentFinished(false)

                            onPaymentFailed()

                            // If the API is reachable, the support request attaches the request
                            // parameters, the HTTP status and any JSON response.
                            activity?.apiErrorOrNoInternet {
                                activity?.contactSupport(Support.PURCHASE, attachData = true) { joData ->
                                    joData.put("reason", "payment_issue").put("data", joParams).put("http_status", statusCode)
                                    if (response.data is JSONObject)
                                        joData.put("response", response.data)
                                }
                            }
                        } else {
                            // When the user is simply offline, the failure callbacks still run,
                            // but nothing is logged and no support form is opened.
                            onPaymentFinished(false)

                            onPaymentFailed()
                        }
                    }
                }
            }
        }
    }

    suspend fun processSetupIntent(setupIntent: SetupIntent, currency: String)

    fun isValidResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean

    fun showPaymentSheet() {
        // Local copies allow the smart cast from the nullable interface properties, which cannot
        // be smart-cast directly.
        val price = price
        val currency = currency

        if (price != null && currency != null) {
            showPaymentSheet(
                product,
                reason,
                price,
                currency
            ) { setupIntent ->
                processSetupIntent(setupIntent, currency)
            }
        }
    }
}
