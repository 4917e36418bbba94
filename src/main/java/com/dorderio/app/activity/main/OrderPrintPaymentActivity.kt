/*
 * Runs the last step of print checkout. It takes a payment method, either the Stripe card widget
 * or Google Pay, and an optional separate billing address, then charges the order price plus the
 * chosen shipping. onCreate picks the Stripe key and restores saved state. onCreateView closes the
 * screen when the address or shipping method is missing, and otherwise wires the picker and order
 * button. placeOrder leads to shipTo, which calls the card widget's pay or starts Google Pay. A
 * returned token goes to charge, and onPaymentSuccess opens the confirmation screen.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Analytics
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.dorderio.core.util.withArgs
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.toastError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onDone
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.menus.R
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import config.ApiEndpoint
import kotlinx.android.synthetic.main.activity_order_print_payment.*
import com.dorderio.core.util.ActivityLauncher
import com.dorderio.core.util.Logger
import org.json.JSONObject
import printing.Address
import models.PrintOrder
import com.dorderio.core.base.colorOf as color
import com.dorderio.core.base.resString as string

class OrderPrintPaymentActivity : OrderPrintAddressActivity(), GooglePay {
    /**
     * Set once the billing address form is opened. It is saved across recreation and decides both
     * the placeOrder route and which address views are shown.
     */
    private var differentBillingAddress = false
    override val screenName = "Print"
    override val stepCount: Int? = 4
    override val isPaymentStep = true

    /**
     * Saved by its ordinal, so reordering the PaymentMethod entries changes which method a
     * restored state selects.
     */
    private var paymentMethod = PaymentMethod.CARD

    override lateinit var googlePayClient: GooglePay.GooglePayClient

    override fun isRootScreen() = false

    /**
     * For example, size 10x15, paper matte and coating none give
     * "print_size_10x15_paper_matte_coating_none".
     */
    override fun productId(): String = "print_size_${order.size}_paper_${order.paper}_coating_${order.coating}"

    override fun shipTo(address: Address, action: ShippingMethod) {
        this.address = address
        shippingMethod = action

        // Without a shipping uid the "orderUid-shippingUid" charge reference cannot be built, so
        // the order JSON with the chosen method attached is reported and nothing is charged.
        if (action.uid == null)
            errorData("print_api", "missing_print_order_uid", JSONObject(order.toJson()).put("user_selected_shipping_method", JSONObject(action.toJson())))
        else
            when (paymentMethod) {
                PaymentMethod.CARD -> {
                    val widget = cardInput
                    widget.pay(null)
                }
                else -> {
                    // Both the order uid and the address country code must be non-null here, or
                    // the !! throws.
                    val orderUid = order.uid!!
                    requestGooglePay(orderUid, address.countryCode!!)
                }
            }
    }

    /**
     * Adds the shipping price to the order amount, counting missing shipping as 0, so amount 1200
     * with shipping 350.0 gives 1550.0. The result is null when the order has no price or amount.
     */
    override val totalCostPennies: Double?
        get() = order.price?.let { totalPrice ->
            totalPrice.amount?.let {
                it.toDouble() + (shippingMethod?.price ?: 0.0)
            }
        }

    override fun currencyCode(): String? = order.price?.currency

    override fun payWithToken(tokenId: String?, customerId: String?) {
        // The charge reference joins the order uid and shipping uid, for example "abc-std", and
        // shippingMethod must already be set.
        charge(tokenId, customerId, jo().put("order", "${order.uid}-${shippingMethod!!.uid}"), paymentMethod)
    }

    /**
     * Shows the picker and switches to Google Pay only while the card widget carries no tag.
     */
    override fun onGooglePayReady() {
        tilPaymentMethod.visibility = View.VISIBLE
        if (cardWidget().tag == null)
            updatePaymentMethodUi(PaymentMethod.GOOGLE_PAY)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupCardInput(savedInstanceState)

        // Each missing value is reported separately, then the screen closes with an error toast.
        // The return keeps the listeners and summary views below from being set up.
        if ((address == null && !differentBillingAddress) || shippingMethod == null) {
            if (address == null && !differentBillingAddress)
                Logger.report(Exception("Address null in order print payment"))

            if (shippingMethod == null)
                Logger.report(Exception("Shipping method null in order print payment"))

            toastError()
            finish()
            return
        } else if (savedInstanceState == null)
            // Addresses load only on a fresh start, not on recreation.
            loadAddresses()

        // Repeats the visibility set by showAddressForm, so a recreated screen with the billing
        // form open looks the same.
        tilPhoneNumber.visibility = if (differentBillingAddress && showPhoneNumber) View.VISIBLE else View.GONE

        flAddress.visibility = if (differentBillingAddress) View.VISIBLE else View.GONE
        bEnterFullAddress.visibility = if (differentBillingAddress) View.VISIBLE else View.GONE
        bEnterBillingAddress.visibility = if (differentBillingAddress) View.GONE else View.VISIBLE

        bEnterBillingAddress.setOnClickListener {
            this@OrderPrintPaymentActivity.editAddress(order.billingAddress)
        }

        // On ACTION_UP this opens the payment methods dialog with this activity's hashCode as
        // "item". The choice comes back through the hashCode check in onEventMainThread. Returning
        // true consumes the touch.
        etPaymentMethod.setOnTouchListener { etPaymentMethod, event ->
            when {
                event.action == MotionEvent.ACTION_UP && canInteract() -> {
                    val dialog = DialogScreen.PAYMENT_METHODS.create()
                    dialog.withArgs(
                        "item" to hashCode().toLong(),
                        "argGooglePay" to true
                    )
                    showDialogFragment(dialog)
                    etPaymentMethod.performClick()
                    true
                }
                else -> false
            }
        }

        bOrder.setOnClickListener {
            placeOrder()
        }

        // The early return above guarantees shippingMethod is non-null here.
        Logger.fillPrintOrderViews(
            order, shippingMethod!!,
            tvCopies, tvProductPrice, tvDescription,
            tvShippingTime, tvShippingPrice, tvShippingMethod,
            tvPrice
        )
    }

    /**
     * With the billing form open, the inherited flow handles the entered address. Otherwise the
     * stored address and shipping method go straight to shipTo, and nothing happens if either is
     * null.
     */
    override fun placeOrder() {
        if (differentBillingAddress)
            super.placeOrder()
        else
            address?.let { address ->
                shippingMethod?.let { shippingMethod ->
                    shipTo(address, shippingMethod)
                }
            }
    }

    /**
     * Only the phone number is copied from the billing address onto the order.
     */
    override fun applyAddress(order: PrintOrder, address: Address) {
        order.phoneNumber = address.phoneNumber
    }

    override fun showAddressForm(address: Address?) {
        differentBillingAddress = true
        // The phone number is copied before the fallback below, so a null argument clears it and
        // then replaces the whole address with defaultAddress.
        this.address?.phoneNumber = address?.phoneNumber
        if (address == null)
            this.address = defaultAddress()

        if (showPhoneNumber)
            tilPhoneNumber.visibility = View.VISIBLE
        flAddress.visibility = View.VISIBLE
        bEnterFullAddress.visibility = View.VISIBLE
        bEnterBillingAddress.visibility = View.GONE
    }

    /**
     * The icon must be non-null. For card, Next on the address fields moves on toward the card
     * input. For other methods, Done on either field places the order at once.
     */
    fun updatePaymentMethodUi(paymentMethod: PaymentMethod) {
        this.paymentMethod = paymentMethod

        etPaymentMethod.setText(paymentMethod.title)

        tilPaymentMethod.setStartIconDrawable(paymentMethod.icon!!)
        tilPaymentMethod.setStartIconTintList(
            when (paymentMethod) {
                PaymentMethod.CARD -> ColorStateList.valueOf(color(R.color.iconActive))
                else -> null // Only the card icon takes the active tint
            }
        )

        cardInput.visibility = if (paymentMethod == PaymentMethod.CARD) View.VISIBLE else View.GONE
        val actionDoneOrNext = if (paymentMethod == PaymentMethod.CARD) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        etAddress.imeOptions = actionDoneOrNext
        etPostcode.imeOptions = actionDoneOrNext

        if (paymentMethod == PaymentMethod.CARD) {
            etAddress.setOnEditorActionListener(null)
            etPostcode.setOnEditorActionListener(null)
        } else {
            etAddress.onDone { placeOrder() }
            etPostcode.onDone { placeOrder() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before the inherited onCreate runs, so the flag is already set during that setup.
        differentBillingAddress = savedInstanceState?.getBoolean("DIFFERENT_BILLING_ADDRESS") == true

        // The test key is used unless the endpoint is live or release.
        val stripeKey = string(
            if (!ApiEndpoint.live && !ApiEndpoint.release)
                R.string.print_stripe_key_test
            else
                R.string.print_stripe_key_live
        )

        // Cached Google Pay session data is dropped when the key changes, so data built under the
        // other key is not reused.
        PaymentConfiguration.init(this, stripeKey)
        if (stripeKey != GooglePay.Session.stripeKey) {
            GooglePay.Session.stripeKey = stripeKey
            GooglePay.Session.data = null
        }

        super.onCreate(savedInstanceState)

        initGooglePay(savedInstanceState, this)

        val restoredPaymentMethod = if (savedInstanceState != null)
            // A missing entry reads as ordinal 0.
            PaymentMethod.values()[savedInstanceState.getInt("PAYMENT_METHOD")] ?: paymentMethod
        else
            paymentMethod
        updatePaymentMethodUi(restoredPaymentMethod)

        if (savedInstanceState == null)
            // Tracked only on first creation, not after recreation.
            Analytics.trackScreenEventually("Order print payment")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveGooglePayState(outState)
        outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
        outState.putBoolean("DIFFERENT_BILLING_ADDRESS", differentBillingAddress)
    }

    override fun progressView(): View? = findViewById<View>(R.id.progressMain)

    override fun paymentMethodKey() = paymentMethod.key

    override fun onPaymentMethodSelected(method: PaymentMethod) {
        if (method != paymentMethod)
            updatePaymentMethodUi(method)
    }

    /**
     * The charge counts as successful only when the response has an "id". It then opens the
     * confirmation screen with the order and shipping JSON, sends cmdCancelPrintFlow and returns
     * true. Otherwise it reports the response and returns false.
     */
    override fun onPaymentSuccess(response: JSONObject?, joParams: JSONObject): Boolean {
        val itemId = response?.stringOrNull("id")
        val success = if (itemId != null) {
            ActivityLauncher.start(this, OrderPrintConfirmationActivity::class.java, arrayOf(
                    "item" to itemId,
                    "argPrintOrder" to order.toJson(),
                    "argPrintShippingMethod" to shippingMethod!!.toJson()))
            Event("cmdCancelPrintFlow").send(0L)
            true
        } else {
            errorData("print_api", "missing_payment_confirmation_id", response)
            false
        }
        return success
    }

    override fun cardWidget(): CardMultilineWidget = cardInput

    override fun isPrintFlowStep(): Boolean = true

    /**
     * Null until Dorderio.config loads. It is false unless print.google_pay_enabled is true, and
     * that key defaults to true on test endpoints only when the "print" object exists. A config
     * without "print" gives false.
     */
    override var googlePayEnabled: Boolean? = null
        get() = if (Dorderio.config == null)
            null
        else if (Dorderio.config?.optJSONObject("print")?.optBoolean("google_pay_enabled", !ApiEndpoint.live && !ApiEndpoint.release) == true)
            field
        else
            false

    override fun activity(): ToolbarActivity = this

    override fun saveAddress(address: Address) {
        // Nothing is stored from the payment screen
    }

    override fun layoutId() = R.layout.activity_order_print_payment

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google Pay handling runs after the inherited result handling.
        onGooglePayResult(requestCode, resultCode, data)
    }

    override fun onSuccess(result: Token) {
        payWithToken(result.id)
    }

    /**
     * A cmdExecuteAction event is taken only when its id matches this activity's hashCode, the
     * value the picker was given as "item".
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdExecuteAction" -> if (event.id == hashCode()) updatePaymentMethodUi(event.data as PaymentMethod)
            else -> super.onEventMainThread(event)
        }
    }
}
