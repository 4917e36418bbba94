/*
 * Shows a screen where the user reviews licenseables and pays for them, joining a recycler list
 * with the default behaviour of the LicensePayment interface. onCreate builds the list from intent
 * extras plus the shared companion cart, with duplicates removed by licenseId. It then sets up
 * payment and restores state before running RecyclerActivity's own setup. The static cart outlives
 * each screen: finish refills it from the list only when addedToCart is set, and a successful
 * license empties it. Many overrides only forward to one supertype, to settle members that both
 * supertypes define.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.optJson
import com.dorderio.core.util.optJsonExtra
import com.dorderio.core.util.toJson
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Token
import com.dorderio.core.util.tint
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.base.drawable
import com.dorderio.core.base.iconColor

abstract class LicensePaymentActivity : RecyclerActivity<Licenseable>(), LicensePayment {
    companion object {
        /**
         * Held in the companion, so every instance of this screen shares it for the life of the
         * process; entries are matched by licenseId.
         */
        val cart = mutableListOf<Licenseable>()
    }

    override lateinit var licenseables: MutableList<Licenseable>
    override lateinit var productVar: String
    override lateinit var licensed: List<Licenseable>
    override lateinit var previouslyLicensedAssets: List<Asset>
    override lateinit var googlePayClient: GooglePay.GooglePayClient

    override var cartOnly = false

    /**
     * The getter passes the stored value through pendingCreditsOrDefault, so a read may differ
     * from the last value assigned.
     */
    override var pendingCredits: Boolean? = null
        get() = pendingCreditsOrDefault(field)

    override val isReloading get() = loadingCount != 0

    var primaryItem: Licenseable? = null
    private var scrimCollapsed = false

    private var addedToCart = false

    /**
     * Every assignment redraws the UI, even when the value is the same; selectPaymentMethod skips
     * assignments that change nothing.
     */
    override var paymentMethod = PaymentMethod.CARD
        set(value) {
            field = value
            updateUi()
        }

    override val cells: List<Licenseable>
        get() = licenseables

    override val multiSelect: Boolean
        get() = false

    override val isLicensed get() = super.isLicensed

    override val isNotLicensed: Boolean get() = !isLicensed

    override val menuResId: Int
        get() = R.menu.add_to_cart

    /**
     * When the scrim is collapsed the icon uses the theme icon colour; otherwise -1 is returned.
     */
    override val navIconTint: Int
        get() = if (scrimCollapsed) iconColor(this) else -1

    override val toolbarActivity: ToolbarActivity
        get() = this

    override val screenName: String
        get() = "Licensing"

    override val totalPrice: Double?
        get() = super.totalPrice

    override fun getProgressView(): View? = findViewById(R.id.progressMain)

    override fun initStripe() = super.initStripe()

    @Throws(JSONException::class)
    override fun handlePaymentResponse(response: JSONObject?, joParams: JSONObject): Boolean {
        super.handlePaymentResponse(response, joParams)

        return true
    }

    override fun submitPayment() {
        submitPayment(paymentMethod)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
    }

    /**
     * After the interface's setLoading runs, switching loading off also hides the payment
     * progress.
     */
    override fun setLoading(on: Boolean) {
        super<LicensePayment>.setLoading(on)

        if (!on)
            showPaymentProgress(false)
    }

    override fun onSuccess(result: Token) {
        authorizeWith2(result.id)
    }

    override fun updateUi() {
        super.updateUi()
    }

    override fun refreshPrices() {
        super.refreshPrices()
    }

    /**
     * The adapter must exist between the two setup calls; an empty list has nothing to pay for, so
     * the screen closes.
     */
    override fun initRecycler(savedInstanceState: Bundle?) {
        super<RecyclerActivity>.initRecycler(savedInstanceState)
        initAdapter()
        super<LicensePayment>.initRecycler(savedInstanceState)

        if (licenseables.isEmpty())
            finish()
    }

    override fun getLayoutColumns(): Int? = 4

    override fun hasMorePages(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // A list under "argLicenseables" wins; otherwise the single "item" becomes a one-element
        // list; otherwise the list is empty.
        val item = intent.extras?.optJson("item", object : TypeToken<Licenseable>() {})
        licenseables =
                intent.optJsonExtra("argLicenseables", object : TypeToken<MutableList<Licenseable>>() {})
                        ?: item?.let { mutableListOf(it) } ?: mutableListOf()

        // Saved state wins; on a fresh start the flag is true when the last licenseable is already
        // in the cart. Example: opening with L1 while the cart holds L1 gives true, so finish
        // saves the cart again.
        addedToCart = (savedInstanceState?.getBoolean("ADD_TO_CART") ?: licenseables.lastOrNull()?.let { last -> cart.any { it.licenseId == last.licenseId } }) == true

        // distinctBy keeps the first item for each licenseId, so intent entries beat cart copies.
        // Example: intent [A], cart [B, A] gives [A, B].
        licenseables = (licenseables.asSequence() + cart).distinctBy { it.licenseId }.toMutableList()

        primaryItem = item ?: licenseables.lastOrNull()

        // Payment setup and state restore run before super.onCreate, so the list and payment state
        // are ready when the base activity starts.
        initPayment(savedInstanceState)
        restoreState(savedInstanceState, this)

        super<RecyclerActivity>.onCreate(savedInstanceState)

        (toolbarScrim as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { collapsed ->
            scrimCollapsed = collapsed
            // When collapsed, the back arrow is re-tinted and the menu is rebuilt to match the new
            // toolbar colour.
            setToolbarExpanded(!collapsed)
            supportActionBar?.setHomeAsUpIndicator(tint(drawable(this, R.drawable.ic_arrow_back_24dp), navIconTint))
            invalidateOptionsMenu()
        }

        setTitle(R.string.confirm_and_pay)
    }

    override fun startGooglePay(price: String, currencyCode: String) {
        super<LicensePayment>.startGooglePay(price, currencyCode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Setting the flag before finish makes finish copy the current list into the shared
            // cart.
            R.id.add_to_cart -> {
                addedToCart = true
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun putLicenseablesExtra() {
        // Writes the current list back under the key that onCreate reads, so a recreated screen
        // rebuilds from it.
        intent.putExtra("argLicenseables", licenseables.toJson(object : TypeToken<List<Licenseable>>() {}))

        updateUi()
        refreshTotals()
    }

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<Asset>>,
        assets: List<Asset>,
        joParams: JSONObject,
        success: Boolean
    ) {
        // On success the flag is cleared so finish does not refill the cart. Newly and previously
        // licensed assets are shown, and the screen closes after that.
        if (success) {
            addedToCart = false
            cart.clear()
            setResult(Activity.RESULT_OK)

            showLicensedAssets(assets + previouslyLicensedAssets) {
                finish()
            }
        } else {
            // On failure, cart entries whose licenseId appears in the result map are dropped.
            cart.removeAll { assetsByLicenseId.containsKey(it.licenseId) }
        }

        super.onLicensed(assetsByLicenseId, assets, joParams, success)
    }

    override fun selectPaymentMethod(method: PaymentMethod) {
        if (method != paymentMethod)
            paymentMethod = method
    }

    override fun removeFromCart(licenseId: String) {
        // The shared cart is always trimmed; the base removal and adapter refresh run only if the
        // item was in this list.
        cart.removeAll { it.licenseId == licenseId }

        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super.removeFromCart(licenseId)

            refreshAdapter()
        }

        if (licenseables.isEmpty() && !cartOnly)
            finish()
    }

    override fun refreshTotals() {
        super.refreshTotals()
    }

    override fun finish() {
        if (addedToCart) {
            cart.clear()
            cart.addAll(licenseables)
        }

        super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerActivity>.onSaveInstanceState(outState)
        super.saveState(outState)

        // Stored so that onCreate restores the flag instead of recomputing it from the cart.
        outState.putBoolean("ADD_TO_CART", addedToCart)
    }

    override fun getCurrencyCode(): String {
        // The currency is always USD.
        return "USD"
    }

    override fun getPaymentMethodKey(): String {
        return paymentMethod.key
    }

    override fun onCartChanged() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerActivity>.onActivityResult(requestCode, resultCode, data)
        // Both supertypes get the result, RecyclerActivity first.
        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }
}
