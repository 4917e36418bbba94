package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.util.Logger
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.isOnline
import com.dorderio.menus.R
import java.util.WeakHashMap
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.core.util.withArgs

/**
 * The subscription purchase engine, implemented by the upgrade screens. It connects to Play
 * billing, loads the products, runs the purchase flow and checks owned purchases. A purchase
 * Play reports is only sent to the server for validation: what is unlocked is what the server
 * then reports (isUnlocked reads the user's plan, never a purchase).
 */
interface SubscriptionIab : Iab, ProductPayment {

    /** Per-screen engine state that the screens do not keep themselves. */
    class State {
        var responseCode = 0
        var responseMessage: String? = null
        var validating = false
        var retryPurchase: Purchase? = null
        var pendingPurchase: Purchase? = null
        var ownedPurchases: MutableList<Purchase>? = null
        var selectedProduct = ""
        var details: List<SkuDetails> = emptyList()
        var billingReady = false
        val whenReady = ArrayList<() -> Unit>()
        var progressShown = false
        var extraData: Any? = null
        var launchedWithDetails = false
        var accountId: String? = null
        var pendingPurchaseFlag = false
        var retryCount = 0
        var lastPurchase: Purchase? = null
        var wrapper: StripePayment.Wrapper? = null
        var verificationInProgress = false
        var verificationFinished = false
        var iabFlavor: String? = null
        var doAfterVerification: (() -> Unit)? = null
        var lastIabStatus = 0
        var lastValidationStatus = 0
        var lastValidationResult: Any? = null
        var failedPurchase: Purchase? = null
        var retentionPurchase: Purchase? = null
        var hasPrices = false
        var proPlusFlow = false
        var product = ""
        var cardCurrencyCode = ""
        var iabInstance: BillingHelper? = null
    }

    companion object {
        private val states = WeakHashMap<SubscriptionIab, State>()
        fun stateOf(iab: SubscriptionIab): State = synchronized(states) { states.getOrPut(iab) { State() } }
    }

    // region what the screens provide

    /** The Play billing connection; screens without their own use [iabInstance], made on first use. */
    val billingHelper: BillingHelper get() = iabInstance ?: BillingHelper().also { iabInstance = it }

    /** Why the screen was opened (tracked with the purchase). */
    override var reason: String

    var paymentMethod: PaymentMethod
    var cancelledOrderIds: Set<String>
    var accountHoldOrderIds: Set<String>
    var accountHoldProductIds: List<String>?
    var purchasesToReplace: List<Purchase>?

    /** The products the screen offers. */
    val subscriptionSkus: List<String> get() = ProductIds.subscriptions

    /** Called with the product details Play knows. */
    fun setDetails(details: List<SkuDetails>) {}

    fun getSkuDetails(product: String): SkuDetails? = state.details.firstOrNull { it.sku == product }

    /** Called once the server reported the plan as unlocked after a purchase. */
    fun onSubscribed(showBrandKitSetup: Boolean) {
        activity()?.setResult(Activity.RESULT_OK)
        activity()?.finish()
    }

    // endregion

    val state: State get() = stateOf(this)

    fun activity(): ToolbarActivity? = this as? ToolbarActivity
    val toolbarActivity: ToolbarActivity? get() = activity()
    fun billingHelper(): BillingHelper = billingHelper
    fun reason(): String = reason
    fun logTag(): String = "IAB ${javaClass.simpleName}:"

    var responseCode: Int
        get() = state.responseCode
        set(value) { state.responseCode = value }
    var responseMessage: String?
        get() = state.responseMessage
        set(value) { state.responseMessage = value }
    var validating: Boolean
        get() = state.validating
        set(value) { state.validating = value }
    var retryPurchase: Purchase?
        get() = state.retryPurchase
        set(value) { state.retryPurchase = value }
    var pendingPurchase: Purchase?
        get() = state.pendingPurchase
        set(value) { state.pendingPurchase = value }
    var ownedPurchases: MutableList<Purchase>?
        get() = state.ownedPurchases
        set(value) { state.ownedPurchases = value }

    /** The pending purchase's state as Play reports it; null without a pending purchase. */
    val pendingPurchaseState: Int? get() = pendingPurchase?.purchaseState
    var extraData: Any?
        get() = state.extraData
        set(value) { state.extraData = value }
    /** Whether the screen was opened with the product details already known (no Play query needed). */
    var isLaunchedWithDetails: Boolean
        get() = state.launchedWithDetails
        set(value) { state.launchedWithDetails = value }
    /** The account products are tracked for (see [tracked]). */
    var accountId: String?
        get() = state.accountId
        set(value) { state.accountId = value }
    var isPendingPurchase: Boolean
        get() = state.pendingPurchaseFlag
        set(value) { state.pendingPurchaseFlag = value }
    var retryCount: Int
        get() = state.retryCount
        set(value) { state.retryCount = value }
    var lastPurchase: Purchase?
        get() = state.lastPurchase
        set(value) { state.lastPurchase = value }
    var isBillingReady: Boolean
        get() = state.billingReady
        set(value) { state.billingReady = value }

    /** Whether the screen sells the business plan (team) rather than Pro. */
    val businessFlow: Boolean get() = false
    var verificationInProgress: Boolean
        get() = state.verificationInProgress
        set(value) { state.verificationInProgress = value }
    var verificationFinished: Boolean
        get() = state.verificationFinished
        set(value) { state.verificationFinished = value }
    var iabFlavor: String?
        get() = state.iabFlavor
        set(value) { state.iabFlavor = value }
    /** Runs once the server answered about the purchase being verified. */
    var doAfterVerification: (() -> Unit)?
        get() = state.doAfterVerification
        set(value) { state.doAfterVerification = value }
    /** The card checkout of the screen (see [StripePayment]). */
    override var wrapper: StripePayment.Wrapper
        get() = state.wrapper ?: StripePayment.Wrapper(null).also { state.wrapper = it }
        set(value) { state.wrapper = value }
    var lastIabStatus: Int
        get() = state.lastIabStatus
        set(value) { state.lastIabStatus = value }
    var lastValidationStatus: Int
        get() = state.lastValidationStatus
        set(value) { state.lastValidationStatus = value }
    var lastValidationResult: Any?
        get() = state.lastValidationResult
        set(value) { state.lastValidationResult = value }
    var failedPurchase: Purchase?
        get() = state.failedPurchase
        set(value) { state.failedPurchase = value }
    var retentionPurchase: Purchase?
        get() = state.retentionPurchase
        set(value) { state.retentionPurchase = value }
    var hasPrices: Boolean
        get() = state.hasPrices
        set(value) { state.hasPrices = value }
    var proPlusFlow: Boolean
        get() = state.proPlusFlow
        set(value) { state.proPlusFlow = value }
    /** The product being bought. */
    override var product: String
        get() = state.product
        set(value) { state.product = value }
    /** The currency card prices are shown in ("" for the account's default). */
    var cardCurrencyCode: String
        get() = state.cardCurrencyCode
        set(value) { state.cardCurrencyCode = value }
    var iabInstance: BillingHelper?
        get() = state.iabInstance
        set(value) { state.iabInstance = value }

    /** The checkout flow name tracked with card payments, e.g. "business_upgrade". */
    override val paymentFlow: String get() = "upgrade_$paymentFlowSuffix"
    val paymentFlowSuffix: String get() = reason.lowercase().replace(' ', '_').ifEmpty { "upgrade" }
    /** Whether the screen offers a plan change to a subscriber who is replacing a plan. */
    val isRetention: Boolean get() = !purchasesToReplace.isNullOrEmpty()
    val replaceMonthlyWithWeekly: Boolean get() = false
    val replaceAnnualWithWeekly: Boolean get() = false
    /** Extra values logged with purchase events. */
    val additionalLogData: Map<String, String>? get() = null
    /** The spinner (or other view) the user picks the payment method with; null when the layout has none. */
    val paymentMethodSelector: android.view.View? get() = activity()?.findViewById(R.id.sPaymentMethod)

    fun updatePrices(paymentMethod: PaymentMethod) {}

    /** Shows a dialog screen made with DialogScreen.create() over this screen. */
    fun showDialog(dialog: androidx.fragment.app.Fragment) {
        (dialog as? com.dorderio.core.fragment.DialogScreenFragment)?.let { activity()?.showDialog(it) }
    }

    /** Starts [intent], then runs [then] (e.g. closing this screen behind it). */
    fun startActivityThen(intent: Intent, then: () -> Unit) {
        activity()?.startActivity(intent)
        then()
    }

    fun trackFlow(flow: String) {
        Analytics.track("Upgrade flow", mapOf("flow" to flow, "reason" to reason))
    }

    /** A card plan price (a number, or a JSON object with "amount") in the card currency; null when there is none. */
    fun localPrice(price: Any?): Double? = when (price) {
        is Number -> price.toDouble()
        is org.json.JSONObject -> price.optJSONObject(cardCurrencyCode.lowercase())?.optDouble("amount")?.takeIf { !it.isNaN() }
            ?: price.optDouble("amount").takeIf { !it.isNaN() }
        is String -> price.toDoubleOrNull()
        else -> null
    }

    /** Pays for the selected product with [method]; [product] defaults to the one already selected. */
    fun payWith(method: PaymentMethod, product: String?) {
        paymentMethod = method
        val selected = product ?: selectedProduct()
        if (selected.isNotEmpty()) upgrade(selected)
    }

    /** Loads the products' details from Play (they arrive in [setDetails]). */
    fun getProductDetails() = runWhenReady { withProducts {} }

    /** Sets up billing once the screen's views exist (the screens' onCreateView calls this first). */
    fun onCreateView() {
        if (!billingHelper.isReady) setUpIab()
    }

    /** A product id as Play knows it for this screen's account. */
    val String.tracked: String get() = trackedSku(this, accountId)

    fun getDetailsForProduct(product: String): SkuDetails? = getSkuDetails(product)
    fun isUpgradeEnabled(): Boolean = true
    fun onProductLoaded(productId: String) {}
    fun onLoadingChanged(enabled: Boolean) {}
    fun onSkip() {}
    fun onDismiss() {}
    fun isDialog(): Boolean = false
    fun showsAds(): Boolean = false
    fun isSkipEnabled(): Boolean = false
    fun hasToolbarBackButton(): Boolean = true
    val menuId: Int get() = 0
    val isFullScreen: Boolean get() = false
    fun isUserPro(): Boolean = isPro

    // region card subscription (ProductPayment): the setup intent of a card payment is validated on the server

    override val stripeKey: String get() = activity()?.getString(R.string.print_stripe_key_test).orEmpty()
    override val progressMain: android.view.View? get() = activity()?.findViewById(R.id.progressMain)
    /** The card price of the product; none is known to the engine (the screens show their own). */
    override val price: Double? get() = null
    override val currency: String? get() = cardCurrencyCode.ifEmpty { null }
    override suspend fun processSetupIntent(setupIntent: com.stripe.android.model.SetupIntent, currency: String) =
        validateOnServer(setupIntent, product)
    /** The server answered with the user state it now has. */
    override fun isValidResponse(joResponse: org.json.JSONObject?, joParams: org.json.JSONObject): Boolean = joResponse != null

    // endregion

    /** [price] in the format of [formattedPrice], e.g. a weekly price beside the annual one. */
    fun formatPriceLike(formattedPrice: String, price: Double): String = priceWrittenLike(formattedPrice, price)

    /** Up leaves the screen like skipping it; true when the screen handled it. */
    fun onUpPressed(): Boolean {
        onSkip()
        return false
    }

    /** The plan changed (as the server reports it): a screen whose plan is now unlocked closes. */
    fun onSubscriptionStateChanged() {
        if (isUnlocked) onAlreadyUnlocked(true)
    }

    fun trackOpened(screen: String) {
        Analytics.track("Upgrade screen opened", mapOf("screen" to screen, "reason" to reason))
    }

    val ownedSkus: Set<String> get() = ownedPurchases.orEmpty().flatMap { it.skus }.toSet()
    val canAcknowledge: Boolean get() = true

    fun selectProduct(product: String) {
        state.selectedProduct = product
    }

    fun selectedProduct(): String = state.selectedProduct

    /** Unlocked means the server reports the plan; a purchase alone unlocks nothing. */
    val isUnlocked: Boolean get() = isPro
    fun hasActiveSubscription(): Boolean = isUnlocked
    fun canBuyWeekly(): Boolean = !isRestricted()

    /** Owned subscriptions whose order the user cancelled (they run until the period ends). */
    fun cancelledSubscriptions(): List<Purchase> = ownedPurchases.orEmpty().filter { it.orderIdOf in cancelledOrderIds }
    fun subscriptionsOnHold(): List<Purchase> = ownedPurchases.orEmpty().filter { it.orderIdOf in accountHoldOrderIds }
    fun isRetainingSubscriber(): Boolean = false
    fun retentionOffer(): SkuDetails? = null

    // region lifecycle

    fun onCreate(savedInstanceState: Bundle?) {
        loadOrderStates()
        val activity = activity() ?: return
        activity.lifecycleScope.launch { RefreshSubscriptionOnCreate(this@SubscriptionIab)() }
        billingHelper.connect(activity, ::onPurchasesUpdated, BillingResultListener(this))
    }

    /** The order ids the app recorded as cancelled or on account hold (usage prefs). */
    fun loadOrderStates() {
        cancelledOrderIds = usagePrefs.loadStringSet("prefsKeyCancelledOrderIds")
        accountHoldOrderIds = usagePrefs.loadStringSet("prefsKeyAccountHoldOrderIds")
    }

    fun onStart() {}

    /** Restores the engine's own state; billing connects later in [setUpIab]. */
    fun onCreateIab(savedInstanceState: Bundle?) {
        loadOrderStates()
        activity()?.lifecycleScope?.launch { RefreshSubscriptionOnCreate(this@SubscriptionIab)() }
        savedInstanceState?.getString("selectedProduct")?.let { selectProduct(it) }
    }

    /** Connects to Play billing once the screen's views exist. */
    fun setUpIab() {
        val activity = activity() ?: return
        billingHelper.connect(activity, ::onPurchasesUpdated, BillingResultListener(this))
    }

    /** Back from a screen the purchase flow opened (card checkout, sign-in): re-check the plan. */
    fun handleActivityResult(requestCode: Int) {
        onSubscriptionStateChanged()
    }

    fun handleEvent(event: Event) {
        onSubscriptionStateChanged()
    }

    override fun onDestroy() {
        billingHelper.release()
        super<ProductPayment>.onDestroy()
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selectedProduct", selectedProduct())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onBillingClientReady() {
        state.billingReady = true
        Logger.info("${logTag()} billing ready")
        withProducts(CheckPurchasesAction(this))
        val actions = state.whenReady.toList()
        state.whenReady.clear()
        actions.forEach { it() }
    }

    // endregion

    // region connection and products

    fun runWhenReady(action: () -> Unit) {
        if (state.billingReady) action() else state.whenReady += action
    }

    fun withConnection(action: () -> Unit) {
        val activity = activity() ?: return
        if (billingHelper.isReady) action()
        else billingHelper.connect(activity, ::onPurchasesUpdated) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) action() else onNoConnection()
        }
    }

    fun withProducts(action: () -> Unit) {
        if (state.details.isNotEmpty()) return action()
        billingHelper.querySkuDetails(BillingClient.SkuType.SUBS, subscriptionSkus) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                state.details = details
                setDetails(details)
            }
            action()
        }
    }

    // endregion

    // region purchase flow

    /** Prepares the screen (progress) and, once billing is ready, runs [buyNow] unless the refreshed plan is already unlocked. */
    fun prepareForPurchase(buyNow: () -> Unit) {
        showProgress()
        runWhenReady {
            activity()?.lifecycleScope?.launch { IfNotUnlockedCheck(this@SubscriptionIab, buyNow)(Dorderio.network().refreshSubscription()) }
        }
    }

    fun purchase(product: String, subscription: Boolean) {
        selectProduct(product)
        when (paymentMethod) {
            PaymentMethod.GOOGLE -> purchaseWithGoogle(product)
            else -> purchaseWithCard(product)
        }
    }

    fun purchaseWithGoogle(product: String) {
        val activity = activity() ?: return
        val details = getDetailsForProduct(product)
        if (details == null) {
            Logger.warning("${logTag()} no product details for $product")
            dismissProgress(true)
            showPurchaseError(product, enableGoogleServices = !billingHelper.isReady)
            return
        }
        val result = billingHelper.launchPurchase(activity, details, purchasesToReplace?.firstOrNull())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            dismissProgress(true)
            showPurchaseError(product, enableGoogleServices = result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        }
    }

    /** Card payments go through the Stripe checkout of the screen; the engine only hands over. */
    fun purchaseWithCard(product: String) = payByCard(product)

    /** Shows the card checkout dialog for [product]. */
    fun payByCard(product: String) {
        Logger.info("${logTag()} card payment for $product")
        showDialog(DialogScreen.CARD_PAYMENT.create().withArgs("argReason" to reason, "argProduct" to product))
    }

    fun retryPurchase(getProduct: () -> String) {
        withConnection(RetryPurchaseAction(this, getProduct()))
    }

    /** Play's answer to the purchase flow. Only a purchase Play reports goes on to the server. */
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        dismissProgress(true)
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                purchases.orEmpty().forEach { validate(it, getSkuDetails(it.c()), justPurchased = true) }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.info("${logTag()} purchase cancelled")
                Analytics.track("Purchase cancelled", mapOf("product" to selectedProduct(), "reason" to reason))
                onCancelClicked()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> checkPurchases()
            else -> showPurchaseError(selectedProduct(), enableGoogleServices = result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        }
    }

    fun showPurchaseError(product: String, enableGoogleServices: Boolean) {
        activity()?.let { activity ->
            activity.alertCompat(activity.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)) {
                ErrorAlertBuilder(this@SubscriptionIab, enableGoogleServices, product).buildErrorAlert(this)
            }.show()
        }
    }

    /** Re-reads the owned subscriptions and sends the ones not yet handled to the server. */
    fun checkPurchases() {
        billingHelper.queryPurchases(BillingClient.SkuType.SUBS) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchases onNoConnection()
            val invalid = prefs().loadStringSet("prefsKeyInvalidOrderIds")
            val valid = purchases.filter { it.orderIdOf !in invalid }
            ownedPurchases = valid.toMutableList()
            if (valid.isEmpty()) updateSubscriptionState(isUnlocked, null)
            valid.forEach { validate(it, getSkuDetails(it.c()), justPurchased = false) }
        }
    }

    /** Re-checks the owned subscriptions, then runs [then] (when given). */
    fun checkPurchases(then: (() -> Unit)?) {
        checkPurchases()
        then?.invoke()
    }

    /** Buys [product] (a tracked product id) once billing is ready. */
    fun upgrade(product: String) = upgrade(PreviouslyClickedProduct(product))

    /** Buys the product [getProduct] names with the selected payment method, as its payment button does. */
    fun upgrade(getProduct: () -> String) = TapPaymentButton(this, getProduct, paymentMethod)()

    fun refreshPurchases() = checkPurchases()
    fun reloadPurchases() = withConnection(RefreshPurchasesAction(this))

    /** Sends [purchase] to the server once at a time; the server's answer decides the outcome. */
    fun validate(purchase: Purchase, details: SkuDetails?, justPurchased: Boolean, foreignPurchases: List<Purchase>? = null) {
        if (!billingHelper.claimPurchase(purchase)) return
        val cancelled = purchase.orderIdOf in cancelledOrderIds
        Logger.info("${logTag()} validating ${purchase.orderIdOf}")
        sendForValidation(purchase, details, justPurchased, cancelled, foreignPurchases)
    }

    /** Asks the server to validate [purchase]; until it answers, nothing is unlocked. */
    fun sendForValidation(purchase: Purchase, details: SkuDetails?, justPurchased: Boolean, cancelled: Boolean, foreignPurchases: List<Purchase>?) =
        validateWithServer(purchase, details, justPurchased, cancelled, foreignPurchases)

    fun onPurchaseProcessed(purchase: Purchase) {
        billingHelper.releasePurchase(purchase)
    }

    fun onPurchaseComplete(purchase: Purchase, productDetails: SkuDetails?) {
        Analytics.track("Purchase validated", mapOf("product" to purchase.c(), "reason" to reason))
    }

    /** After the server unlocked the purchase: acknowledge it with Play and report the plan. */
    fun completePurchase(purchase: Purchase, productDetails: SkuDetails?, cancelled: Boolean, justPurchased: Boolean, isSubscription: Boolean, foreignPurchases: List<Purchase?>?) {
        if (!purchase.isAcknowledged) billingHelper.acknowledge(purchase) { Logger.info("${logTag()} acknowledged: ${it.responseCode}") }
        clearPendingPurchase()
        if (isUnlocked) onSubscribed(false) else updateSubscriptionState(false, productDetails)
    }

    fun clearPendingPurchase() {
        pendingPurchase = null
    }

    fun handlePurchaseConflict(purchase: Purchase) {
        billingHelper.releasePurchase(purchase)
        activity()?.let { it.alertCompat(it.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)).show() }
    }

    fun handleForeignPurchases(purchases: List<Purchase>) {
        purchases.forEach { validate(it, getSkuDetails(it.c()), justPurchased = false, foreignPurchases = purchases) }
    }

    /** The plan as the server reports it; [unlocked] comes from the server, never from Play. */
    fun updateSubscriptionState(unlocked: Boolean, productDetails: SkuDetails?) {
        Logger.info("${logTag()} subscription state: unlocked=$unlocked")
        hideLoading()
    }

    fun onSubscriptionRefreshed(refreshed: Boolean) {
        if (refreshed && isUnlocked) onAlreadyUnlocked(true)
    }

    fun onAlreadyUnlocked(finish: Boolean) {
        if (finish) onSubscribed(false)
    }

    fun onNoConnection() {
        dismissProgress(true)
        activity()?.let { if (!isOnline(it)) com.dorderio.core.util.toast(it, R.string.please_check_your_internet_connection_and_try_again) }
    }

    fun onCancelClicked() {
        dismissProgress(true)
    }

    fun onLeave() {
        activity()?.finish()
    }

    // endregion

}

/* Progress and screen state of the engine, beside ToolbarActivity's own members of the same names. */

val SubscriptionIab.currentScreen get() = activity()?.currentScreen

fun SubscriptionIab.isRestricted(): Boolean = isRestrictedUser()

fun SubscriptionIab.showProgress() {
    state.progressShown = true
    activity()?.showProgress()
}

fun SubscriptionIab.dismissProgress(force: Boolean) {
    if (state.progressShown || force) activity()?.hideProgress()
    state.progressShown = false
}

fun SubscriptionIab.hideProgress() = dismissProgress(true)
fun SubscriptionIab.hideLoading() = dismissProgress(false)

/** The engine's unlock check as a call (the screens override the [SubscriptionIab.isUnlocked] property). */
fun SubscriptionIab.isUnlocked(): Boolean = isUnlocked
