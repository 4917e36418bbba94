package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.processorName
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import models.PrintOrder
import org.json.JSONArray
import org.json.JSONObject
import printing.Address
import java.util.Locale

/**
 * A print order step with an address form (street R.id.etAddress, postcode R.id.etPostcode, phone in
 * R.id.tilPhoneNumber): the address is saved on the server (print/addresses), then the order goes on
 * with it ([shipTo]). Card payments of the order are made here too: the card becomes a Stripe token,
 * which the server charges (payment/charges); only its answer counts as paid.
 */
abstract class OrderPrintAddressActivity : OrderPrintActivity(), ApiResultCallback<Token> {

    /** The phone number is asked for (the printer needs it for delivery). */
    open val showPhoneNumber: Boolean get() = true

    /** What the charge is for, in analytics and the charge request. */
    abstract fun productId(): String

    open val totalCostPennies: Double? get() = null
    open fun currencyCode(): String? = null

    /** The order goes on with [address] shipped by [action]. */
    abstract fun shipTo(address: Address, action: ShippingMethod)

    /** Copies what the order needs of a saved [address]. */
    open fun applyAddress(order: PrintOrder, address: Address) {}

    /** Keeps [address] for the next order. */
    open fun saveAddress(address: Address) {}

    /** Shows the address form filled with [address] (empty for a new one). */
    open fun showAddressForm(address: Address?) = fillAddressForm(address ?: defaultAddress())

    fun editAddress(address: Address?) = showAddressForm(address)

    fun defaultAddress(): Address = Address(countryCode = Locale.getDefault().country.ifEmpty { "GB" })

    fun canInteract(): Boolean = progressView()?.visibility != View.VISIBLE

    open fun progressView(): View? = findViewById(R.id.progressMain)

    override fun setProgressVisibility(visibility: Int) {
        progressView()?.visibility = visibility
    }

    fun showDialogFragment(dialog: Fragment) {
        (dialog as? DialogScreenFragment)?.let { showDialog(it) }
    }

    private fun field(id: Int): EditText? = findViewById(id)

    fun fillAddressForm(address: Address) {
        field(R.id.etAddress)?.setText(address.street)
        field(R.id.etPostcode)?.setText(address.postcode)
        field(R.id.etCountry)?.setText(address.countryCode)
        findViewById<TextInputLayout>(R.id.tilPhoneNumber)?.editText?.setText(address.phoneNumber)
    }

    /** The address the form holds; null (the empty field marked) when the street or postcode is missing. */
    fun readAddressForm(): Address? {
        val street = field(R.id.etAddress)?.text?.toString()?.trim().orEmpty()
        val postcode = field(R.id.etPostcode)?.text?.toString()?.trim().orEmpty()
        val missing = if (street.isEmpty()) field(R.id.etAddress) else if (postcode.isEmpty()) field(R.id.etPostcode) else null
        if (missing != null) {
            missing.error = getString(R.string.required)
            missing.requestFocus()
            return null
        }
        val base = address ?: defaultAddress()
        val country = field(R.id.etCountry)?.text?.toString()?.trim()?.uppercase()?.ifEmpty { null } ?: base.countryCode
        return Address(base.addressId, base.name, street, base.city, postcode, base.state, country,
            findViewById<TextInputLayout>(R.id.tilPhoneNumber)?.editText?.text?.toString()?.trim()?.ifEmpty { null } ?: base.phoneNumber)
    }

    /** Saves the address of the form, then goes on with the order. */
    open fun placeOrder() {
        val address = readAddressForm() ?: return
        updateAddress(address, continueWithOrder = true)
    }

    /** Creates or updates [address] on the server; the answer goes to [onAddressUpdated]. */
    fun updateAddress(address: Address, continueWithOrder: Boolean) {
        setProgressVisibility(View.VISIBLE)
        val id = address.id()
        FirestarterK<Any?>(this, if (id == null) "print/addresses" else "print/addresses/$id", JSONObject(address.toJson()).toJsonBody(),
            method = if (id == null) MethodType.POST else MethodType.PUT,
            completion = OrderPrintAddressUpdateCallback(this, address.describe(), continueWithOrder, address))
    }

    open fun onAddressUpdated(received: Address, formattedAddress: String, continueWithOrder: Boolean) {
        setProgressVisibility(View.GONE)
        saveAddress(received)
        applyAddress(order, received)
        if (isPaymentStep) order.billingAddress = received else address = received
        val method = shippingMethod
        if (continueWithOrder && method != null) shipTo(address ?: received, method)
    }

    /** The user's saved addresses (print/addresses); the form takes the last one when it is empty. */
    fun loadAddresses() {
        FirestarterK<JSONArray>(this, "print/addresses") { response ->
            val list = response.result ?: return@FirestarterK
            if (list.length() == 0 || field(R.id.etAddress)?.text?.isNotEmpty() == true) return@FirestarterK
            list.optJSONObject(list.length() - 1)?.toString()?.let { com.dorderio.core.util.fromJson(it, json.JsonConverter()) }?.let {
                if (!isPaymentStep) address = it
                fillAddressForm(it)
            }
        }
    }

    // Card payment

    open fun cardWidget(): CardMultilineWidget? = findViewById(R.id.cardInput)

    open fun paymentMethodKey(): String? = PaymentMethod.CARD.name.lowercase()

    open fun onPaymentMethodSelected(method: PaymentMethod) {}

    open fun isPrintFlowStep(): Boolean = false

    open fun activity(): ToolbarActivity = this

    fun setupCardInput(savedInstanceState: Bundle?) {
        cardWidget()?.tag = savedInstanceState?.getString("CARD_INPUT_TAG")
    }

    /** Pays with the card entered here: Stripe turns it into a token ([onSuccess]). */
    fun CardMultilineWidget.pay(readyOnly: (() -> Unit)?) {
        val card = cardParams ?: return toast(R.string.please_check_your_card_details).let {}
        readyOnly?.invoke()
        setProgressVisibility(View.VISIBLE)
        Stripe(this@OrderPrintAddressActivity, PaymentConfiguration.getInstance(this@OrderPrintAddressActivity).publishableKey)
            .createCardToken(card, callback = this@OrderPrintAddressActivity)
    }

    open fun payWithToken(tokenId: String?, customerId: String? = null) {}

    /** Charges the order on the server with [tokenId]; its answer (2xx with a confirmation) decides. */
    fun charge(tokenId: String?, customerId: String?, joParams: JSONObject, method: PaymentMethod) {
        tokenId?.let { joParams.put("token", it) }
        customerId?.let { joParams.put("customer", it) }
        joParams.put("method", method.processorName()).put("product", productId())
        totalCostPennies?.let { joParams.put("amount", it) }
        currencyCode()?.let { joParams.put("currency", it) }
        setProgressVisibility(View.VISIBLE)
        FirestarterK<JSONObject>(this, "payment/charges", joParams.toJsonBody()) { response ->
            setProgressVisibility(View.GONE)
            val body = response.result
            if (response.status in 200..299 && onPaymentSuccess(body, joParams)) return@FirestarterK
            toast(body?.optString("message")?.takeIf { it.isNotEmpty() } ?: getString(R.string.terrible_failure))
        }
    }

    open fun onPaymentSuccess(response: JSONObject?, joParams: JSONObject): Boolean = false

    override fun onError(e: Exception) {
        setProgressVisibility(View.GONE)
        toast(e.message ?: getString(R.string.terrible_failure))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        (cardWidget()?.tag as? String)?.let { outState.putString("CARD_INPUT_TAG", it) }
    }
}
