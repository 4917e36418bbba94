package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.dorderio.app.fragments.library.BrandAssetsOnClickListener
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.android.billingclient.api.BillingClient
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Logger
import com.dorderio.core.util.alertCompat
import com.dorderio.menus.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paying for stock-media licences in a cart (the licence payment screens). The card becomes a
 * Stripe token; the token and the cart go to the server, which licenses the items and answers with
 * their assets. Nothing counts as licensed until the server says so.
 */
interface LicensePayment : GooglePay, ApiResultCallback<Token> {

    var licenseables: MutableList<Licenseable>
    var productVar: String
    var licensed: List<Licenseable>
    var previouslyLicensedAssets: List<Asset>
    var paymentMethod: PaymentMethod
    val screenName: String?

    fun getProgressView(): View?
    fun getPaymentMethodKey(): String
    fun getLayoutColumns(): Int?
    fun initAdapter() {}

    fun activity(): ToolbarActivity? = this as? ToolbarActivity ?: (this as? androidx.fragment.app.Fragment)?.activity as? ToolbarActivity
    fun progressView(): View? = getProgressView()

    /** Every item of the cart has been licensed by the server. */
    val isLicensed: Boolean get() = licenseables.isNotEmpty() && licenseables.all { item -> licensed.any { it.licenseId == item.licenseId } }
    val isNotLicensed: Boolean get() = !isLicensed

    /** What the unlicensed items cost (their price codes' prices); null when none is known. */
    val totalPrice: Double?
        get() = licenseables.filter { item -> licensed.none { it.licenseId == item.licenseId } }
            .mapNotNull { it.priceCode?.let { code -> Cache.PRODUCT_PRICES[code] } }.takeIf { it.isNotEmpty() }?.sum()

    /** A price the server fixed for the order (0 once it is paid). */
    fun setTotalPrice(price: Double) {
        Cache.PRODUCT_PRICES[productVar] = price
    }

    /** The role that covers licences without payment (a business plan). */
    fun requiredRole(): String = "ROLE_BUSINESS"

    fun pendingCreditsOrDefault(value: Boolean?): Boolean? = value ?: false

    fun initPayment(savedInstanceState: Bundle?) {
        val activity = activity() ?: return
        productVar = "licenses"
        licensed = emptyList()
        previouslyLicensedAssets = emptyList()
        initGooglePay(savedInstanceState, activity)
        initStripe()
    }

    fun initStripe() {
        val activity = activity() ?: return
        if (runCatching { PaymentConfiguration.getInstance(activity) }.isFailure)
            PaymentConfiguration.init(activity, activity.getString(R.string.print_stripe_key_test))
    }

    fun initRecycler(savedInstanceState: Bundle?) {
        updateUi()
    }

    fun restoreState(savedInstanceState: Bundle?, activity: Activity) {
        savedInstanceState?.let { paymentMethod = PaymentMethod.values()[it.getInt("PAYMENT_METHOD", paymentMethod.ordinal)] }
    }

    fun saveState(outState: Bundle) {
        outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
        saveGooglePayState(outState)
    }

    /** The screen's title line shows what the cart costs. */
    fun updateUi() {
        refreshTotals()
        refreshPrices()
    }

    /**
     * Asks Play for the product details of the cart's price codes whose price is not known yet (as the
     * credit packs' prices are asked), keeps their prices and shows them in the rows and the total.
     */
    fun refreshPrices() {
        val activity = activity() ?: return
        val codes = licenseables.mapNotNull { it.priceCode }.distinct().filter { it !in Cache.PRODUCT_PRICES }
        if (codes.isEmpty()) return
        val billing = BillingHelper()
        billing.connect(activity, { _, _ -> }) { setup ->
            if (setup.responseCode != BillingClient.BillingResponseCode.OK) return@connect billing.release()
            billing.querySkuDetails(BillingClient.SkuType.INAPP, codes) { _, details ->
                billing.release()
                details.forEach { Cache.PRODUCT_PRICES[it.sku] = it.priceAmountMicros / 1_000_000.0 }
                if (details.isEmpty() || activity.isFinishing) return@querySkuDetails
                refreshTotals()
                ((this as? Recycler<*>)?.recyclerView ?: (this as? RecyclerFragment<*>)?.recyclerView())?.adapter?.notifyDataSetChanged()
            }
        }
    }

    /** The total in the title line and the price view; the user's credits in their view (a screen without its views shows neither). */
    fun refreshTotals() {
        activity()?.actionBar?.subtitle = totalPrice?.let { formatPrice(it) }
        if ((this as? androidx.fragment.app.Fragment)?.view == null && this !is Activity) return
        priceView?.text = totalPrice?.let { formatPrice(it) }
        availableCreditsView?.let { it.text = it.resources.getQuantityString(R.plurals.p_you_have_d_credits, credits(), credits()) }
    }

    fun showPaymentProgress(on: Boolean) = showProgress(on)

    /** Payment calls in flight (the progress is shown while there is one). */
    val loadingCount: Int get() = if (getProgressView()?.visibility == View.VISIBLE) 1 else 0

    fun setLoading(on: Boolean) = showProgress(on)

    /** The collapsing header of the layout, if it has one. */
    val toolbarScrim: View? get() = activity()?.findViewById(R.id.appBar)

    /** A collapsed header shows the screen's title in the toolbar; an expanded one shows it itself. */
    fun setToolbarExpanded(expanded: Boolean) {
        activity()?.let { it.toolbar?.title = if (expanded) "" else it.title }
    }

    fun showProgress(on: Boolean) {
        progressView()?.visibility = if (on) View.VISIBLE else View.GONE
    }

    fun removeFromCart(licenseId: String) {
        onCartChanged()
        updateUi()
    }

    /** Pays for the cart with [method]: the card entry, or Google Pay where the device has it. */
    fun submitPayment(method: PaymentMethod) {
        val activity = activity() ?: return
        if (method == PaymentMethod.GOOGLE_PAY) return startGooglePay(formatPrice(totalPrice), getCurrencyCode())
        val card = CardMultilineWidget(activity)
        activity.alertCompat(activity.getString(R.string.confirm_and_pay)) {
            setView(LinearLayout(activity).apply { addView(card) })
            positiveButton(R.string.pay_by_credit_card) {
                val params = card.cardParams
                if (params == null) activity.alertCompat(activity.getString(R.string.please_check_your_card_details)).show()
                else {
                    showPaymentProgress(true)
                    com.stripe.android.Stripe(activity, PaymentConfiguration.getInstance(activity).publishableKey)
                        .createCardToken(params, callback = this@LicensePayment)
                }
            }
            negativeButton(android.R.string.cancel) {}
        }.show()
    }

    fun startGooglePay(price: String, currencyCode: String) {
        requestGooglePay("licenses-${licenseables.size}", userCountry())
    }

    override fun onError(e: Exception) {
        showPaymentProgress(false)
        isProcessing = false
        activity()?.let { it.alertCompat(userFacingErrorOf(e)).show() }
    }

    /** Sends the card token and the cart to the server, which licenses what it was paid for. */
    fun authorizeWith2(tokenId: String) {
        val activity = activity() ?: return
        val joParams = JSONObject().put("token", tokenId).put("currency", getCurrencyCode())
            .put("payment_method", getPaymentMethodKey())
            .put("items", JSONArray().apply { licenseables.forEach { put(JSONObject().put("license_id", it.licenseId).put("provider", it.provider).put("price_code", it.priceCode)) } })
        showPaymentProgress(true)
        FirestarterK<JSONObject>(activity, "business/marketplace/licenses", joParams.toString().toRequestBody("application/json".toMediaType()), readBodyAlways = true, callback = { response ->
            showPaymentProgress(false)
            isProcessing = false
            val body = response.result
            if (response.status in 200..299 && body != null) handlePaymentResponse(body, joParams)
            else {
                Logger.warning("Licence payment failed: ${response.status}")
                activity.alertCompat(body?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: activity.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)).show()
            }
        })
    }

    /** The server's answer to a payment: its assets, by licence. */
    fun handlePaymentResponse(response: JSONObject?, joParams: JSONObject): Boolean {
        val assetsByLicenseId = HashMap<String, MutableSet<Asset>>()
        val assets = ArrayList<Asset>()
        val items = response?.optJSONArray("assets") ?: JSONArray()
        for (i in 0 until items.length()) {
            val jo = items.optJSONObject(i) ?: continue
            val asset = Asset(jo.optString("type")).apply { id = jo.optLong("id"); url = jo.optString("url"); name = jo.optString("name") }
            assets += asset
            assetsByLicenseId.getOrPut(jo.optString("license_id")) { HashSet() } += asset
        }
        onLicensed(assetsByLicenseId, assets, joParams, assets.isNotEmpty())
        return assets.isNotEmpty()
    }

    fun onLicensed(assetsByLicenseId: Map<String, Collection<Asset>>, assets: List<Asset>, joParams: JSONObject, success: Boolean) {
        if (success) licensed = licensed + licenseables.filter { assetsByLicenseId.containsKey(it.licenseId) }
        updateUi()
    }

    /** The server licensed the order without a payment (the plan covers it). */
    fun onLicensed() {
        licensed = licenseables.toList()
        updateUi()
    }

    /** Asks the server again for the licences of the cart's items. */
    fun unlockLicenses(assetsByLicenseId: Map<String, Set<Asset>>, assets: List<Asset>, joParams: JSONObject) {
        onLicensed(assetsByLicenseId, assets, joParams, assets.isNotEmpty())
    }

    fun refreshLicenses() = updateUi()

    /** After a payment the server accepted: its answer is handled as a new payment response. */
    fun onPaid(joResponse: JSONObject, joParams: JSONObject) {
        handlePaymentResponse(joResponse, joParams)
    }

    fun finishPayment(success: Boolean) {
        showPaymentProgress(false)
        if (success) activity()?.setResult(Activity.RESULT_OK)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onGooglePayResult(requestCode, resultCode, data)
    }

    // --- The pull-out licence screens (LicensePaymentScreen): defaults, so the activity keeps its own forms ---
    var cartOnly: Boolean get() = false; set(value) {}
    var pendingCredits: Boolean? get() = null; set(value) {}
    val isReloading: Boolean get() = loadingCount != 0
    val cells: List<Licenseable> get() = licenseables
    val multiSelect: Boolean get() = false
    val navIconTint: Int get() = 0
    fun getCurrencyCode(): String = "USD"
    fun submitPayment() = submitPayment(paymentMethod)
    fun putLicenseablesExtra() {}
    fun selectPaymentMethod(method: PaymentMethod) { paymentMethod = method }
    fun onCartChanged() {}
    val productVariant: String get() = productVar
    var saveCardOption: Boolean? get() = null; set(value) {}
    fun saveCardOptionOrDefault(value: Boolean?): Boolean? = value ?: false
    var isProcessing: Boolean get() = false; set(value) {}
    val processing: Boolean get() = isProcessing
    val cartItems: List<Licenseable> get() = licenseables
    val isPaymentBlocked: Boolean get() = isProcessing || licenseables.isEmpty()
    val isPaymentAllowed: Boolean get() = !isPaymentBlocked
    val isIdle: Boolean
    val currency: String get() = getCurrencyCode()
    var brandKitContext: com.dorderio.app.fragments.library.BrandKitContext
        get() = com.dorderio.app.fragments.library.BrandKitContext.EDITOR_USER_ASSETS; set(value) {}
    val contextView: android.widget.TextView? get() = null
    val buyCreditsView: android.widget.TextView? get() = null
    val priceView: android.widget.TextView? get() = null
    val availableCreditsView: android.widget.TextView? get() = null
    val listShadowView: View? get() = null
    val paymentMethodEdit: android.widget.EditText? get() = null
    val paymentMethodLayout: com.google.android.material.textfield.TextInputLayout? get() = null
    val cardInputView: CardMultilineWidget? get() = null
    val orderButton: android.widget.TextView? get() = null
    /** The assets licensed so far (with the ones licensed before this screen). */
    var licensedAssets: List<Asset> get() = previouslyLicensedAssets; set(value) { previouslyLicensedAssets = value }
    fun licensedItems(): List<Licenseable> = licensed
    fun isSkipAllowed(): Boolean = true
    fun isEditable(): Boolean = false
    fun isReorderable(): Boolean = false
    fun showImageViewer(v: View, i: Int) {}
    fun reloadCart() = updateUi()
    fun initLicenseables() {}
    fun onCreate(savedInstanceState: Bundle?) = initPayment(savedInstanceState)
    fun onActivityCreated(savedInstanceState: Bundle?, activity: ToolbarActivity) {
        restoreState(savedInstanceState, activity)
        orderButton?.setOnClickListener { pay() }
        contextView?.setText(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)
        contextView?.setOnClickListener { showAssetsMenu(it) }
        buyCreditsView?.setOnClickListener { activity.buyCredit("Use paid image") }
    }
    /** The context button's menu: the user's own assets or the workspace's; the choice is kept and shown on the button. */
    fun showAssetsMenu(anchor: View) = com.dorderio.core.view.OptionsMenu(anchor.context, anchor).apply {
        fill(BrandAssetsOnClickListener.MY_ASSETS to R.string.my_assets, BrandAssetsOnClickListener.WORKSPACE_ASSETS to R.string.workspace_assets)
        setOnMenuItemClickListener { item ->
            brandKitContext = if (item.itemId == BrandAssetsOnClickListener.WORKSPACE_ASSETS) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS
            contextView?.setText(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)
            true
        }
        show()
    }
    fun onRecyclerCreated(savedInstanceState: Bundle?) = initRecycler(savedInstanceState)
    fun onSaveInstanceState(outState: Bundle) = saveState(outState)
    fun onStripeReady(success: Boolean) {}
    fun onPaymentMethodSelected(paymentMethod: PaymentMethod) { this.paymentMethod = paymentMethod }
    fun onRemoveFromCart(licenseId: String) = removeFromCart(licenseId)
    fun resetPayment(success: Boolean) { isProcessing = false; showPaymentProgress(false) }
    fun finishProcessing() { isProcessing = false; finishPayment(true) }
    /** The server's licences for the cart: what it licensed is used; a failed fetch leaves the cart as it was. */
    fun onLicensesFetched(assetsByLicenseId: Map<String, Collection<Asset>>, assets: List<Asset>, joParams: JSONObject, failed: Boolean) {
        if (!failed) onLicensed(assetsByLicenseId, assets, joParams, assets.isNotEmpty())
    }
    /** Copies what a wallet answered ([jo]) into the payment's parameters. */
    fun fillPaymentParams(jo: JSONObject?, joParams: JSONObject): Boolean {
        jo?.keys()?.forEach { joParams.put(it, jo.get(it)) }
        return jo != null
    }
    fun pay() = payWith(paymentMethod, null, false)
    /** Pays with [method]: a token already made goes to the server; otherwise the card on the screen becomes one. */
    fun payWith(method: PaymentMethod, tokenId: String?, retry: Boolean) {
        val activity = activity() ?: return
        if (tokenId != null) return payWithStripe(tokenId)
        val card = cardInputView
        if (method == PaymentMethod.GOOGLE_PAY || card == null) return submitPayment(method)
        if (!isPaymentAllowed) return
        val params = card.cardParams ?: return run { activity.alertCompat(activity.getString(R.string.please_check_your_card_details)).show() }
        isProcessing = true
        showPaymentProgress(true)
        com.stripe.android.Stripe(activity, PaymentConfiguration.getInstance(activity).publishableKey).createCardToken(params, callback = this)
    }
    fun payWithStripe(tokenId: String) = authorizeWith2(tokenId)

    /** A cart row: the item's thumbnail and price; tapping it opens the viewer, its remove control takes it out of the cart. */
    class ViewHolder(val payment: LicensePayment, v: View) : com.dorderio.core.base.recycler.RecyclerViewHolder<Licenseable>(null, v) {
        override fun bind(position: Int, item: Licenseable) {
            itemView.findViewById<android.widget.TextView>(R.id.tvPrice)?.text = item.priceCode?.let { Cache.PRODUCT_PRICES[it] }?.let { formatPrice(it) }
            item.thumbUrl?.takeIf { it.isNotEmpty() }?.let { com.squareup.picasso.Picasso.get().load(it).into(itemView.findViewById<android.widget.ImageView>(R.id.ivImage)) }
            itemView.setOnClickListener { payment.showImageViewer(itemView, position) }
            itemView.findViewById<View>(R.id.bRemove)?.setOnClickListener { payment.onRemoveFromCart(item.licenseId) }
        }
    }
}
