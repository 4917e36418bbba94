package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.network.CODE_CONNECT
import com.dorderio.app.network.CODE_IO
import com.dorderio.app.network.CODE_TIMEOUT
import com.dorderio.app.network.CODE_UNKNOWN_HOST
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.appContext
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.CreateIntentResult
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.coroutines.resume

/** The server's answer to a payment call: its status and body (a JSONObject, text or null). */
class PaymentResponse(val code: Int, val data: Any?) {
    /** No answer came from the server (no connection, timeout). */
    val isError: Boolean get() = code == CODE_IO || code == CODE_CONNECT || code == CODE_TIMEOUT || code == CODE_UNKNOWN_HOST
}

/**
 * The card payments of the app on its server: a Stripe SetupIntent for the payment sheet, then the
 * charge of the order with it (or with the user's credits). The server decides what is paid.
 */
object PaymentRepository {

    private suspend fun post(path: String, body: JSONObject): PaymentResponse = suspendCancellableCoroutine { cont ->
        val context = appContext ?: return@suspendCancellableCoroutine cont.resume(PaymentResponse(CODE_IO, null))
        FirestarterK<Any?>(context, path, body.toString().toRequestBody("application/json".toMediaType()), readBodyAlways = true, callback = { response ->
            if (cont.isActive) cont.resume(PaymentResponse(response.status, response.result))
        })
    }

    /** A SetupIntent's client secret and the sheet's result, or the error text and a failure. */
    suspend fun createSetupIntent(currency: String, stripeKey: String): Pair<String, CreateIntentResult> {
        val response = post("payment/setupintents", JSONObject().put("currency", currency).put("publishable_key", stripeKey))
        val secret = (response.data as? JSONObject)?.optString("client_secret").orEmpty()
        return if (response.code in 200..299 && secret.isNotEmpty()) secret to CreateIntentResult.Success(secret)
        else {
            val error = (response.data as? JSONObject)?.optString("message")?.takeIf { it.isNotEmpty() } ?: "HTTP ${response.code}"
            error to CreateIntentResult.Failure(IllegalStateException(error), error)
        }
    }

    suspend fun payWithSetupIntent(setupIntent: SetupIntent, joParams: JSONObject): PaymentResponse =
        post("payment/setupintents/pay", JSONObject(joParams.toString()).put("setup_intent", setupIntent.id).put("payment_method", setupIntent.paymentMethodId))

    suspend fun payWithCredits(joParams: JSONObject): PaymentResponse = post("payment/credits/pay", joParams)
}

/** The app's payment repository. */
val Dorderio.Companion.paymentRepository: PaymentRepository get() = PaymentRepository
