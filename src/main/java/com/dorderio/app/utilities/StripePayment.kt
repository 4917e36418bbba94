/*
 * Runs a Stripe PaymentSheet in setup mode for an activity or fragment that implements this
 * interface, then hands the confirmed SetupIntent to a caller-supplied pay function. The host
 * calls onCreate to give wrapper an empty value, then onActivityCreated to initialise Stripe and
 * build one PaymentSheet whose callbacks forward to whatever callbacks wrapper holds at that
 * moment. Each showPaymentSheet call replaces those callbacks and then presents the sheet, and
 * onDestroy clears them. The create-intent callback fetches a setup intent through the payment
 * repository and keeps its client secret, which the result callback later uses to retrieve the
 * SetupIntent. Cancel and failure paths log through logPurchaseResult, call the host hooks and
 * offer support.
 */
package com.dorderio.app.utilities

import android.graphics.Color
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppFlags
import com.dorderio.app.Dorderio
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dividerColor
import com.dorderio.core.base.fieldColor
import com.dorderio.core.base.getString
import com.dorderio.core.base.iconColor
import com.dorderio.core.base.onPrimaryColor
import com.dorderio.core.base.prefs
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.primaryTextColor
import com.dorderio.core.base.resourceString
import com.dorderio.core.base.secondaryTextColor
import com.dorderio.core.base.set
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.describeError
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.okButton
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.uiDispatcher
import com.dorderio.menus.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.CreateIntentCallback
import com.stripe.android.paymentsheet.CreateIntentResult
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Currency
import kotlin.math.pow
import kotlin.math.roundToLong

interface StripePayment {
    /**
     * Resolves to the host itself when it is a ToolbarActivity, otherwise to a fragment's toolbar
     * activity, and is null when neither applies.
     */
    val activity: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.toolbarActivity()
    /**
     * An empty key makes onActivityCreated return early, so no sheet is built and showPaymentSheet
     * presents nothing.
     */
    val stripeKey: String
    fun onPaymentFailed() {}
    fun onPaymentCanceled() {}
    /**
     * Sent with every analytics event and in the Facebook purchase bundle.
     */
    val paymentFlow: String
    val supportsGooglePay: Boolean get() = false
    val shippingDetails: AddressDetails? get() = null
    val billingDetails: PaymentSheet.BillingDetails? get() = null

    /**
     * Gives wrapper a value with no sheet, so showPaymentSheet and onDestroy still find a wrapper
     * when onActivityCreated returns early.
     */
    fun onCreate() {
        wrapper = Wrapper(null)
    }

    /**
     * The sheet is built once, but the callbacks are swapped on every showPaymentSheet call; the
     * sheet's own callbacks read them through wrapper at call time.
     */
    class Wrapper(
        var paymentSheet: PaymentSheet?,
        var createIntentCallback: CreateIntentCallback? = null,
        var paymentSheetResultCallback: PaymentSheetResultCallback? = null
    )

    var wrapper: Wrapper

    fun onActivityCreated() {
        val stripeKey = stripeKey
        if (stripeKey.isEmpty()) return
        val activity = activity ?: return

        // Both callbacks forward to the ones set on the wrapper for the current payment sheet
        val createIntentCallback = object : CreateIntentCallback {
            override suspend fun onCreateIntent(
                paymentMethod: PaymentMethod,
                shouldSavePaymentMethod: Boolean
            ): CreateIntentResult {
                // Returning a Failure when no per-payment callback is set lets the sheet end with
                // an error.
                return wrapper.createIntentCallback?.onCreateIntent(paymentMethod, shouldSavePaymentMethod)
                    ?: CreateIntentResult.Failure(
                        cause = IllegalStateException("Stripe wrapper not initialized")
                    )
            }
        }
        val paymentSheetResultCallback = PaymentSheetResultCallback { paymentSheetResult ->
            wrapper.paymentSheetResultCallback?.onPaymentSheetResult(paymentSheetResult)
        }

        // Must come before any showPaymentSheet call, which reads the publishable key back from
        // PaymentConfiguration.
        PaymentConfiguration.init(activity, stripeKey)
        // Replaces the whole wrapper, so any callbacks set before this point are lost. The
        // fragment constructor is used when the host is a fragment so the sheet follows the
        // fragment rather than its activity.
        wrapper = Wrapper(
            if (this is Fragment) PaymentSheet(this, createIntentCallback, paymentSheetResultCallback)
            else PaymentSheet(activity, createIntentCallback, paymentSheetResultCallback)
        )
    }

    /**
     * Only offers support; if the user accepts, the contact payload names the source, so
     * errorSource "setup_intent" gives the key "setup_intent_error".
     */
    fun showError(errorSource: String, error: String, data: JSONObject? = null) {
        activity?.offerSupport("payment_issue") {
            activity?.contactSupport(Support.PURCHASE, toSupport = true) {
                it.put("reason", "payment_issue")
                data?.let { data -> it.put("data", data) }
                it.put("${errorSource}_error", error)
            }
        }
    }

    fun showCommonError(message: String, notLocalized: Boolean = false) {
        activity?.alertCompat(message) {
            // The translate button appears only for text marked as not localised when the device
            // language is not English; it copies the message, then opens Google Translate with the
            // URL-encoded message and the device language as target.
            if (notLocalized && currentLocale().language != "en") positiveButton(R.string.translate) { _ ->
                this@StripePayment.activity?.copyToClipboard(message, R.string.text_copied_to_clipboard, R.string.error)
                this@StripePayment.activity?.openUrl("https://translate.google.com/?sl=auto&tl=${currentLocale().language}&text=${URLEncoder.encode(message, "utf-8")}&op=translate")
            }
            okButton { }
        }.showSafely()
    }

    /**
     * Setup mode attaches a payment method without charging it, so price is used here only for the
     * Google Pay amount, the button label and logging; any charge is left to pay.
     */
    fun showPaymentSheet(
        product: String,
        reason: String,
        price: Double,
        currency: String,
        pay: suspend (setupIntent: SetupIntent) -> Unit
    ) {
        val activity = activity ?: return
        val setupBehavior = PaymentSheet.IntentConfiguration.Mode.Setup(
            currency = currency
        )

        val intentConfig = PaymentSheet.IntentConfiguration(
            mode = setupBehavior
        )

        // Shared by the input fields and the primary button so both have the same shape.
        val cornerRadius = 8f
        val borderWidth = 1f

        // Light and dark palettes use the same theme lookups, so the sheet follows the activity's
        // current theme colours in both modes.
        val appearance = PaymentSheet.Appearance(
            colorsLight = PaymentSheet.Colors(
                primary = activity.primaryColor(),
                surface = activity.backgroundColor(),
                component = activity.fieldColor(),
                componentBorder = activity.dividerColor(),
                componentDivider = activity.dividerColor(),
                onComponent = activity.primaryTextColor(),
                onSurface = activity.secondaryTextColor(),
                subtitle = activity.primaryTextColor(),
                placeholderText = activity.secondaryTextColor(),
                appBarIcon = activity.iconColor(),
                error = activity.colorOf(R.color.error)
            ),
            colorsDark = PaymentSheet.Colors(
                primary = activity.primaryColor(),
                surface = activity.backgroundColor(),
                component = activity.fieldColor(),
                componentBorder = activity.dividerColor(),
                componentDivider = activity.dividerColor(),
                onComponent = activity.primaryTextColor(),
                onSurface = activity.secondaryTextColor(),
                subtitle = activity.primaryTextColor(),
                placeholderText = activity.secondaryTextColor(),
                appBarIcon = activity.iconColor(),
                error = activity.colorOf(R.color.error)
            ),
            shapes = PaymentSheet.Shapes(
                cornerRadiusDp = cornerRadius,
                borderStrokeWidthDp = borderWidth
            ),
            typography = PaymentSheet.Typography(
                sizeScaleFactor = 1f,
                fontResId = R.font.nunito
            ),
            primaryButton = PaymentSheet.PrimaryButton(
                colorsLight = PaymentSheet.PrimaryButtonColors(
                    background = null,
                    onBackground = activity.onPrimaryColor(),
                    border = activity.dividerColor(),
                    onSuccessBackgroundColor = Color.WHITE
                ),
                shape = PaymentSheet.PrimaryButtonShape(
                    cornerRadiusDp = cornerRadius,
                    borderStrokeWidthDp = borderWidth
                )
            )
        )

        // Shared by both callbacks below: it is set only when intent creation succeeds and is read
        // after the sheet reports Completed.
        var clientSecret: String? = null
        // This is the key that onActivityCreated passed to PaymentConfiguration.init.
        val stripeKey = PaymentConfiguration.getInstance(activity).publishableKey

        wrapper.createIntentCallback = object : CreateIntentCallback {
            override suspend fun onCreateIntent(
                paymentMethod: PaymentMethod,
                shouldSavePaymentMethod: Boolean
            ): CreateIntentResult {
                // first holds the client secret on success or the error text on failure; second is
                // the result handed back to the sheet.
                val result = Dorderio.paymentRepository.createSetupIntent(currency, stripeKey)
                if (result.second is CreateIntentResult.Failure) {
                    logPurchaseResult(false, product, reason, price, currency)

                    // The host hooks and the support dialog run on the UI dispatcher.
                    withContext(uiDispatcher()) {
                        onPaymentFailed()
                        showError("setup_intent", result.first)
                    }
                } else
                    clientSecret = result.first

                // The same result goes back to the sheet on both paths, so on failure the sheet
                // also ends its flow with an error.
                return result.second
            }
        }

        // Cancel and failure are logged as unsuccessful. Completed logs nothing here; a successful
        // purchase is left to pay.
        wrapper.paymentSheetResultCallback = PaymentSheetResultCallback { paymentResult ->
            if (paymentResult is PaymentSheetResult.Canceled) {
                logPurchaseResult(false, product, reason, price, currency)

                onPaymentCanceled()
            } else if (paymentResult is PaymentSheetResult.Failed) {
                logPurchaseResult(false, product, reason, price, currency)

                onPaymentFailed()
                showError("payment_sheet", userFacingError(describeError(paymentResult.error)))
            } else if (paymentResult is PaymentSheetResult.Completed) {
                // Returns null if the host activity is gone, and then the Completed result ends
                // without logging or calling pay.
                val stripe = createStripe(stripeKey)

                // Relies on the create-intent callback having stored the client secret before the
                // sheet reports Completed.
                stripe?.retrieveSetupIntent(clientSecret!!,
                    callback = object : ApiResultCallback<SetupIntent> {
                        override fun onSuccess(result: SetupIntent) {
                            // pay runs in the activity's lifecycleScope, so it is cancelled with
                            // the activity; if the activity is already gone, the intent is
                            // dropped.
                            val activity = activity ?: return
                            activity.lifecycleScope.launch {
                                pay(result)
                            }
                        }

                        override fun onError(e: Exception) {
                            logPurchaseResult(false, product, reason, price, currency)

                            onPaymentFailed()
                            showError("stripe", userFacingError(describeError(e)))
                        }
                    })
            }
        }

        // Read once so the same values feed the configuration, the delayed-methods flag key and
        // the shipping-address switch.
        val shippingDetails = shippingDetails
        val billingDetails = billingDetails

        // Does nothing if no sheet was built. The Google Pay amount is in minor units: 12.5 USD
        // with 2 fraction digits gives 1250, and 500.0 JPY with 0 digits gives 500. The
        // delayed-methods flag comes from the pricing remote config, under
        // "delayed_shipping_payment_methods" when shipping details exist and
        // "delayed_payment_methods" otherwise, and defaults to false.
        wrapper.paymentSheet?.presentWithIntentConfiguration(
            intentConfiguration = intentConfig,
            configuration = PaymentSheet.Configuration(
                merchantDisplayName = "Example Merchant",
                googlePay = if (supportsGooglePay)
                    PaymentSheet.GooglePayConfiguration(
                        environment = if (AppFlags.productionBuild || AppFlags.productionServer)
                            PaymentSheet.GooglePayConfiguration.Environment.Production
                        else
                            PaymentSheet.GooglePayConfiguration.Environment.Test,
                        countryCode = "AU",
                        currencyCode = currency,
                        amount = (price * 10.0.pow(Currency.getInstance(currency).defaultFractionDigits)).roundToLong()
                    )
                else
                    null,
                shippingDetails = shippingDetails,
                defaultBillingDetails = billingDetails ?: PaymentSheet.BillingDetails(
                    address = PaymentSheet.Address(country = userCountry()),
                    email = prefs().getString("user_email").nullIfEmpty(),
                    name = prefs().getString("username").nullIfEmpty()
                ),
                appearance = appearance,
                primaryButtonLabel = resourceString(R.string.buy_for_s)
                    .format(currencyFormat(currency).format(price)),
                allowsDelayedPaymentMethods = Dorderio.remoteConfig()
                    ?.optJSONObject("pricing")
                    ?.optBoolean("delayed${if (shippingDetails != null) "_shipping" else ""}_payment_methods") ?: false,
                allowsPaymentMethodsRequiringShippingAddress = shippingDetails != null
            )
        )
    }

    /**
     * Null when no activity is attached.
     */
    fun createStripe(key: String): Stripe? = activity?.let { Stripe(it, key) }

    /**
     * Keeps the wrapper object but drops the sheet and callbacks; a new sheet exists only after
     * onActivityCreated runs again.
     */
    fun onDestroy() {
        wrapper.paymentSheet = null
        wrapper.createIntentCallback = null
        wrapper.paymentSheetResultCallback = null
    }

    /**
     * A missing price is logged as -1.0 and a missing currency as USD.
     */
    fun logPaymentEvent(product: String, reason: String, price: Double?, currency: String?) {
        Analytics.logPurchaseIntent(
            paymentFlow,
            product,
            price ?: -1.0,
            currency ?: "USD",
            reason
        )
    }

    /**
     * Success marks the user as a buyer in prefs and syncs cookies before the analytics event.
     */
    fun logPurchaseResult(success: Boolean, product: String, reason: String, price: Double?, currency: String?) {
        if (success) {
            prefs().set("prefsKeyMadePurchase", true)
            activity?.syncCookies(true)
        }

        Analytics.logPurchase(
            success,
            paymentFlow,
            product,
            price ?: -1.0,
            currency ?: "USD",
            reason
        )

        // The Facebook event is sent only for successful purchases with a positive price, using
        // the same USD default as the analytics event.
        if (success && price != null && price > 0)
            FacebookPurchaseLogger.logPurchase(
                BigDecimal.valueOf(price),
                Currency.getInstance(currency ?: "USD"),
                bundleOf(
                    "flow" to paymentFlow,
                    "product" to product,
                    "reason" to reason
                )
            )
    }
}
