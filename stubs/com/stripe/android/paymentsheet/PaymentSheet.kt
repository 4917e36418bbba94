// Stand-in for com.stripe.android.paymentsheet.PaymentSheet (Stripe Android): a sheet that never pays. It shows a
// plain dialog with the merchant name and the pay button label; the pay button reports Failed (payments are not
// available here), Cancel, Back or a tap outside reports Canceled. It reports once per presentation.
package com.stripe.android.paymentsheet

import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import com.stripe.android.paymentsheet.addresselement.AddressDetails

/**
 * createIntentCallback is never called here, while Stripe calls it with the chosen payment method
 * before confirming.
 */
class PaymentSheet private constructor(
    private val host: () -> Activity?,
    createIntentCallback: CreateIntentCallback,
    private val callback: PaymentSheetResultCallback
) {
    /**
     * Stripe requires this to be built in the activity's onCreate because it registers an activity
     * result launcher, but this stub has no such rule.
     */
    constructor(activity: Activity, createIntentCallback: CreateIntentCallback, callback: PaymentSheetResultCallback) :
        this({ activity }, createIntentCallback, callback)

    constructor(fragment: Fragment, createIntentCallback: CreateIntentCallback, callback: PaymentSheetResultCallback) :
        this({ fragment.activity }, createIntentCallback, callback)

    fun presentWithIntentConfiguration(intentConfiguration: IntentConfiguration, configuration: Configuration? = null) {
        val activity = host()
        if (activity == null || activity.isFinishing) {
            callback.onPaymentSheetResult(PaymentSheetResult.Failed(IllegalStateException("The payment sheet has no screen to show on")))
            return
        }
        var reported = false
        fun report(result: PaymentSheetResult) {
            if (reported) return
            reported = true
            callback.onPaymentSheetResult(result)
        }
        AlertDialog.Builder(activity)
            .setTitle(configuration?.merchantDisplayName)
            .setMessage("Card payments are not available.")
            .setPositiveButton(configuration?.primaryButtonLabel ?: "Pay") { _, _ ->
                report(PaymentSheetResult.Failed(IllegalStateException("Card payments are not available")))
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> report(PaymentSheetResult.Canceled) }
            .setOnDismissListener { report(PaymentSheetResult.Canceled) }
            .show()
    }

    class IntentConfiguration(val mode: Mode) {
        sealed class Mode {
            class Setup(val currency: String?) : Mode()
        }
    }

    /**
     * Only merchantDisplayName and primaryButtonLabel are read here, while Stripe also applies the
     * Google Pay, appearance, billing and shipping settings.
     */
    class Configuration(
        val merchantDisplayName: String,
        val googlePay: GooglePayConfiguration? = null,
        val shippingDetails: AddressDetails? = null,
        val defaultBillingDetails: BillingDetails? = null,
        val appearance: Appearance? = null,
        val primaryButtonLabel: String? = null,
        val allowsDelayedPaymentMethods: Boolean = false,
        val allowsPaymentMethodsRequiringShippingAddress: Boolean = false
    )

    class GooglePayConfiguration(
        val environment: Environment,
        val countryCode: String,
        val currencyCode: String? = null,
        val amount: Long? = null
    ) {
        enum class Environment { Production, Test }
    }

    data class BillingDetails(val address: Address? = null, val email: String? = null, val name: String? = null)

    data class Address(
        val city: String? = null,
        val country: String? = null,
        val line1: String? = null,
        val line2: String? = null,
        val postalCode: String? = null,
        val state: String? = null
    )

    class Appearance(
        val colorsLight: Colors,
        val colorsDark: Colors,
        val shapes: Shapes,
        val typography: Typography,
        val primaryButton: PrimaryButton
    )

    class Colors(
        val primary: Int,
        val surface: Int,
        val component: Int,
        val componentBorder: Int,
        val componentDivider: Int,
        val onComponent: Int,
        val onSurface: Int,
        val subtitle: Int,
        val placeholderText: Int,
        val appBarIcon: Int,
        val error: Int
    )

    class Shapes(val cornerRadiusDp: Float, val borderStrokeWidthDp: Float)

    class Typography(val sizeScaleFactor: Float, val fontResId: Int?)

    class PrimaryButton(val colorsLight: PrimaryButtonColors, val shape: PrimaryButtonShape)

    class PrimaryButtonColors(val background: Int?, val onBackground: Int, val border: Int, val onSuccessBackgroundColor: Int)

    class PrimaryButtonShape(val cornerRadiusDp: Float? = null, val borderStrokeWidthDp: Float? = null)
}
