/*
 * Shows the licenseables carried in the fragment arguments as a four-column list that cannot be
 * edited or reordered, and runs their payment through the default methods of LicensePayment. Each
 * lifecycle callback goes to both parents through qualified super calls, in a fixed order per
 * callback. The cart list is read from the arguments in onCreate and written back to them in
 * initLicenseables. The screen closes when the cart becomes empty while no payment is running, or
 * when fetching licenses fails. Payment starts from pay or from a Stripe token, always with the
 * currently selected paymentMethod.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.layoutElements
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.getFromJson
import com.dorderio.core.util.putAsJson
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Token
import com.dorderio.core.util.toolbarActivity as toolbarActivityOf
import com.dorderio.app.model.Asset
import org.json.JSONObject

abstract class LicensePaymentScreen : RecyclerFragment<Licenseable>(), LicensePayment {

    override lateinit var productVar: String

    override val productVariant: String
        get() = productVar

    /**
     * Every assignment redraws the views, so onPaymentMethodSelected only assigns when the method
     * really changes.
     */
    override var paymentMethod = PaymentMethod.CARD
        set(value) {
            field = value

            refreshViews()
        }

    override fun getPaymentMethodKey(): String
        = paymentMethod.key

    // The stored choice is resolved through the payment flow before it is used
    override var saveCardOption: Boolean? = null
        get() = saveCardOptionOrDefault(field)

    override lateinit var licenseables: MutableList<Licenseable>

    override lateinit var licensed: List<Licenseable>

    override lateinit var previouslyLicensedAssets: List<Asset>

    override var isProcessing: Boolean = false

    override lateinit var googlePayClient: GooglePay.GooglePayClient

    override val cartItems: List<Licenseable>
        get() = licenseables

    override val isPaymentAllowed: Boolean
        get() = !isPaymentBlocked

    override val toolbarActivity: ToolbarActivity?
        get() = toolbarActivityOf(this)

    override fun getProgressView(): View?
        = view?.findViewById(R.id.progressMain)

    // Idle while the progress indicator is missing or not shown
    override val isIdle: Boolean
        get() {
            val progress = progressView()
            return progress == null || progress.visibility != View.VISIBLE
        }

    override fun getLayoutColumns(): Int?
        = 4

    override fun getCurrencyCode(): String
        = "USD"

    override val screenName: String? get() = "Licensing"

    override fun isEditable() = false

    override fun isReorderable() = false

    // The rows are the cart's items, shown again on each fetch (a remove refreshes them).
    override fun getItems(): List<Licenseable> = cells

    override fun fetchItems() = reloadItems()

    /**
     * Every cart item with the given id is removed. The parent handler and the list refresh run
     * only if something was actually removed.
     */
    override fun onRemoveFromCart(licenseId: String) {
        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super<LicensePayment>.onRemoveFromCart(licenseId)
            refreshItems()
        }

        // This check runs even when no item matched, but it never closes the screen while a
        // payment is processing.
        if (licenseables.isEmpty() && !isProcessing)
            closeScreen()
    }

    /**
     * On failure, the fetched assets and the previously licensed assets are laid out before the
     * screen closes. On success, payment resumes only if processing was already under way. The
     * parent handler runs in both cases.
     */
    override fun onLicensesFetched(assetsByLicenseId: Map<String, Collection<Asset>>, assets: List<Asset>, joParams: JSONObject, failed: Boolean) {
        if (failed) {
            activity?.layoutElements(assets + previouslyLicensedAssets)
            closeScreen()
        }
        else if (isProcessing)
            pay()

        super<LicensePayment>.onLicensesFetched(assetsByLicenseId, assets, joParams, failed)
    }

    override fun fillPaymentParams(jo: JSONObject?, joParams: JSONObject): Boolean {
        // The parent's result is discarded, and this always reports true.
        super<LicensePayment>.fillPaymentParams(jo, joParams)
        return true
    }

    override fun pay() {
        payWith(paymentMethod, null, false)
    }

    override fun onSuccess(result: Token) {
        // Only the token's id is passed on to the Stripe payment.
        payWithStripe(result.id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cart is filled before either parent's onCreate runs. If there are no arguments or no
        // stored list, the cart starts as an empty ArrayList.
        licenseables = arguments?.getFromJson("argLicenseables", object : TypeToken<MutableList<Licenseable>>() {}) ?: ArrayList()

        super<LicensePayment>.onCreate(savedInstanceState)
        super<RecyclerFragment>.onCreate(savedInstanceState)
    }

    override fun initLicenseables() {
        // The list is stored back under the same key, so a recreated fragment reads the current
        // cart in onCreate.
        arguments?.putAsJson("argLicenseables", licenseables, object : TypeToken<List<Licenseable>>() {})
        refreshViews()
        reloadCart()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The `!!` throws if the fragment is not hosted by a ToolbarActivity.
        super<LicensePayment>.onActivityCreated(savedInstanceState, toolbarActivityOf(this)!!)
        super<RecyclerFragment>.onActivityCreated(savedInstanceState)
    }

    override fun onRecyclerCreated(savedInstanceState: Bundle?) {
        // The recycler is set up first. The empty check then closes the screen only after both
        // parents are ready.
        super<RecyclerFragment>.onRecyclerCreated(savedInstanceState)

        super<LicensePayment>.onRecyclerCreated(savedInstanceState)

        if (licenseables.isEmpty())
            closeScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerFragment>.onActivityResult(requestCode, resultCode, data)
        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerFragment>.onSaveInstanceState(outState)
        super<LicensePayment>.onSaveInstanceState(outState)
    }

    override fun onStripeReady(success: Boolean) {
        super<LicensePayment>.onStripeReady(success)

        if (!success)
            // A failed Stripe setup resets the payment with false.
            resetPayment(false)
    }

    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod) {
        if (paymentMethod != this.paymentMethod)
            this.paymentMethod = paymentMethod
    }

    override fun onEventMainThread(event: Event) {
        super<LicensePayment>.onEventMainThread(event)
    }
}
