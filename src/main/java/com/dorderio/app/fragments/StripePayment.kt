/*
 * Runs a card payment dialog for subscriptions and credit packs, built on a dialog screen and the
 * Stripe interface. onCreate reads the reason and product from the arguments and works out the
 * price from preferences or Cache.PRODUCT_PRICES, with fixed fallbacks. onCreateView fills in the
 * price label and sets up the discount field. The positive button either applies a typed discount
 * code or asks the card widget to pay, and a returned token goes through sendPayment, which builds
 * JSON parameters for processPayment. Views are found through a cache keyed by view id, and
 * discountCode and discountDescription are shared by discount lookup, payment and saved state.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.Stripe
import com.dorderio.app.utilities.formatPrice
import com.dorderio.app.utilities.isPdfAccount
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.test.cardPayment
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setOnEditorAction
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.textOf
import com.dorderio.core.view.TextInputEditText
import com.dorderio.menus.R
import com.dots.abedalkareem.amdotsview.AMDots
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import config.ApiEndpoint
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.util.args as fragmentArgs
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.isActive
import com.dorderio.core.util.isAttached
import extensions.productArg
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.base.formatString as getFormattedString
import com.dorderio.core.base.pluralString as getPluralString
import com.dorderio.core.base.getDouble as getPrefDouble
import com.dorderio.core.base.prefs as getPrefs
import helpers.hasCustomTheme
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.resString as localizedString
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.util.clearError
import com.dorderio.core.util.showError as setErrorRes

/**
 * Abstract: subclasses supply the positive button label. Most Stripe members are overridden only
 * to pass through to super<Stripe>, which names the inherited implementation to use.
 */
abstract class StripePayment : DialogScreenFragment(), Stripe {
    private lateinit var reasonVar: String
    private lateinit var productVar: String
    /**
     * Stays at -1.0 when the product matches none of the cases in onCreate.
     */
    private var priceVar = -1.0

    /**
     * Created lazily in getCachedView and cleared in onDestroyView, so views from an old view
     * hierarchy are not handed out after the view is rebuilt.
     */
    var viewCache: HashMap<Int, View>? = null

    /**
     * Non-null once a code has been accepted by the server; it is then sent as discount_code and
     * kept across recreation through the saved state.
     */
    var discountCode: String? = null
    var discountDescription: String? = null

    /**
     * Chooses by the shape of the code. Product-like codes are handled locally, for example
     * "x.yearly.discount.y" shows the saving against the stored annual price. Any other non-empty
     * code is looked up on the server.
     */
    fun applyDiscount(code: String) {
        val isMonthly = code.contains(".monthly.")

        if (isMonthly) {
            if (code.contains(".discount.")) {
                // The saving compares the current price with the stored full monthly price, which
                // falls back to 9.95.
                showDiscountDescription(getFormattedString(R.string.save_d, Iab.savingsPercent(price, getPrefs().getPrefDouble("monthlySubscriptionPrice", 9.95))))
            } else {
                val monthlyFreeTrial = getPrefs().getInt("monthlyFreeTrial", 0)
                // A trial length of 0 makes showFreeTrial hide the description.
                showFreeTrial(monthlyFreeTrial, false)
            }
        } else if (code.contains(".yearly.")) {
            if (code.contains(".discount.")) {
                showDiscountDescription(getFormattedString(R.string.save_d, Iab.savingsPercent(price, getPrefs().getPrefDouble("annualSubscriptionPrice", 59.4))))
            } else {
                val annualFreeTrial = getPrefs().getInt("annualFreeTrial", 14)
                showFreeTrial(annualFreeTrial, false)
            }
        } else if (code == "credits.3.discount.1") {
            // "credits.3.1".substringBeforeLast('.') gives "credits.3", so the saving is measured
            // against the large pack price, or 20.0 if none is cached.
            showDiscountDescription(getFormattedString(R.string.save_d, Iab.savingsPercent(price, Cache.PRODUCT_PRICES["credits.3.1".substringBeforeLast('.')] ?: 20.0)))
        } else if (code.startsWith("credits.1.1".replaceAfter('.', ""))) {
            // Any credit pack
            showFreeTrial(0, true)
        } else if (code.isNotEmpty()) {
            // Returns while the progress view is showing, so a second lookup is not started during
            // one already running.
            progressView?.run { if (visibility == View.VISIBLE) return }

            setProgressVisibility(View.VISIBLE)

            // The code is placed in the request path, and the callback gets a result that carries
            // either data or a status.
            FirestarterK<JSONObject>(lifecycleActivity, "api/affiliation/fundingsource/subscriptiondiscounttokens/$code", env = ApiEndpoint.API.get()) { result ->
                result.data?.let { json ->
                    discountCode = json.optString("token")
                    // getString throws JSONException when name or description is missing, while
                    // optString yields an empty string when token is missing.
                    discountDescription = "${json.getString("name")}\n${json.getString("description")}"

                    // An empty token falls back to the code the user typed, so discountCode is
                    // never left empty after a successful lookup.
                    if (discountCode!!.isEmpty())
                        discountCode = code

                    // fromHtml can give null, and then the raw description text is shown instead.
                    var d: CharSequence? = discountDescription!!.fromHtml()

                    if (d == null)
                        d = discountDescription

                    showDiscountDescription(d!!)

                    (getCachedView(ViewIds.bLearnMore) as com.dorderio.core.view.ImageView?)?.visibility = View.GONE

                    // The price label is hidden unless the response has free_months or free_days.
                    if (!json.has("free_months") && !json.has("free_days"))
                        (getCachedView(ViewIds.tvPrice) as com.dorderio.core.view.TextView?)?.visibility = View.GONE
                }

                // When there is no data, a 404 with a live activity marks the code field as
                // invalid, and any other failure shows the general error.
                if (result.data == null) {
                    if (lifecycleActivity.isActive && result.status == 404) {
                        (getCachedView(ViewIds.etDiscountCode) as TextInputEditText?)?.setErrorRes(R.string.invalid_discount_code)
                    } else {
                        showErrorMessage()
                    }
                }

                // The progress is hidden on success and on failure alike.
                setProgressVisibility(View.GONE)
            }
        }
    }

    /**
     * Sets the text and makes both the applied label and the description block visible.
     */
    fun showDiscountDescription(d: CharSequence) {
        (getCachedView(ViewIds.tvDiscountDescription) as com.dorderio.core.view.TextView?)?.text = d
        (getCachedView(ViewIds.tvAppliedDiscount) as com.dorderio.core.view.TextView?)?.visibility = View.VISIBLE
        (getCachedView(ViewIds.llDiscountDescription) as LinearLayout?)?.visibility = View.VISIBLE
    }

    /**
     * A positive day count shows the plural trial text plus the learn more button. Otherwise the
     * description is hidden, and the discount field too when asked. The non-null casts need those
     * views to exist.
     */
    fun showFreeTrial(days: Int, hideDiscountCode: Boolean) {
        if (days > 0) {
            showDiscountDescription(getPluralString(R.plurals.p_try_d_days_for_free, days) + "\n" + localizedString(R.string.one_free_trial_per_person))
            (getCachedView(ViewIds.bLearnMore) as com.dorderio.core.view.ImageView).visibility = View.VISIBLE
        } else {
            if (hideDiscountCode)
                (getCachedView(ViewIds.flDiscountCode) as FrameLayout).visibility = View.GONE
            (getCachedView(ViewIds.tvAppliedDiscount) as com.dorderio.core.view.TextView?)?.visibility = View.GONE
            (getCachedView(ViewIds.llDiscountDescription) as LinearLayout?)?.visibility = View.GONE
        }
    }

    /**
     * Returns without paying for any product it cannot map. For example "credits.3.discount.1"
     * becomes "credits.3.discount" and is sent as product "credits.3.offer".
     */
    override fun sendPayment(tokenId: String?, gToken: String?) {
        if (!isAttached)
            return

        val okHttp = okHttpClient

        // The account value depends only on isPdfAccount.
        val joParams = JSONObject().put("account", if (isPdfAccount()) "pdf" else "dorderio")

        // Lifetime products and credit codes outside the listed four reach the else branch and
        // return.
        if (product.contains("lifetime") || product.contains("credits")) {
            when (product) {
                "credits.1.1", "credits.2.1", "credits.3.1", "credits.3.discount.1" -> joParams.put("product", product.substringBeforeLast(".").replace("discount", "offer"))
                else -> return
            }
        } else if (product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) || product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.'))) {
            // The plan is "pro", or "pro.offer" when the product contains "discount".
            joParams.put("plan", "pro".let { base -> if (product.contains("discount")) "$base.offer" else base })
            // The interval comes from the product text, for example a yearly product gives "year",
            // and anything unmatched is sent as "month".
            joParams.put("interval", product.let {
                when {
                    it.contains("daily") -> "day"

                    it.contains("weekly") -> "week"

                    it.contains("monthly") -> "month"

                    it.contains("yearly") -> "year"

                    else -> "month"
                }
            })
        } else
            return

        // Added only after a code has been accepted.
        discountCode?.let { joParams.put("discount_code", it) }

        // The token ids and the built parameters are handed to the Stripe processing.
        processPayment(tokenId, gToken, joParams)
    }

    /**
     * Backed by lateinit fields set in onCreate, so reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    override val product: String get() = productVar

    override val reason: String get() = reasonVar

    override fun createStripe(key: String) = super<Stripe>.createStripe(key)

    override val price: Double? get() = priceVar

    // Lifecycle -------------------------------------------------------------------------------------------------------

    override fun getToolbarActivity() = toolbarActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "argReason" argument and productArg are both required, and the !! throws when either
        // is missing.
        reasonVar = fragmentArgs.getString("argReason")!!

        productVar = productArg!!

        priceVar = when {
            // For example, "x.monthly.discount.y" reads monthlyDiscountSubscriptionPrice and falls
            // back to 4.95.
            product.contains(".monthly.") -> getPrefs().getPrefDouble(if (product.contains(".discount.")) "monthlyDiscountSubscriptionPrice" else "monthlySubscriptionPrice", if (product.contains(".discount.")) 4.95 else 9.95)

            product.contains(".yearly.") -> getPrefs().getPrefDouble(if (product.contains(".discount.")) "annualDiscountSubscriptionPrice" else "annualSubscriptionPrice", if (product.contains(".discount.")) 35.6 else 59.4)

            product == "credits.1.1" -> Cache.PRODUCT_PRICES[product.substringBeforeLast('.')] ?: 5.0

            // "credits.3.discount.1" becomes "credits.3.discount" and then "credits.3.offer" for
            // the lookup, falling back to 8.0.
            product == "credits.2.1" || product == "credits.3.discount.1" -> Cache.PRODUCT_PRICES[product.substringBeforeLast('.').replace("discount", "offer")] ?: 8.0

            product == "credits.3.1" -> Cache.PRODUCT_PRICES[product.substringBeforeLast('.')] ?: 20.0

            else -> priceVar
        }

        // Restores an accepted discount after recreation, using the keys written in
        // onSaveInstanceState.
        discountCode = savedInstanceState?.getString("discount_code")
        discountDescription = savedInstanceState?.getString("discount_description")
    }

    override fun onResume() {
        super.onResume()

        if (!isAttached)
            return

        // Moves focus to the card number field each time the screen resumes with a card widget
        // present.
        cardWidget?.run { findViewById<View>(R.id.et_card_number).requestFocus() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both supertypes save their own state before the discount fields are added.
        super<DialogScreenFragment>.onSaveInstanceState(outState)
        super<Stripe>.onSaveInstanceState(outState)

        discountCode?.let { outState.putString("discount_code", it) }
        discountDescription?.let { outState.putString("discount_description", it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views along with the destroyed view hierarchy.
        clearViewCache()
    }

    // Payment ---------------------------------------------------------------------------------------------------------

    override fun CardMultilineWidget.pay(readyOnly: (() -> Unit)?) = super<Stripe>.pay(readyOnly)

    override fun onPaymentMethodSelected(method: PaymentMethod) = Unit

    override fun onStripeReady() = super<Stripe>.onStripeReady()

    override fun onSuccess(result: Token) {
        // Passes the token id to sendPayment, which decides whether a request is built.
        sendPayment(result.id)
    }

    override fun onError(e: Exception) = super<Stripe>.onError(e)

    @Throws(JSONException::class)
    override fun processPayment(tokenId: String?, gToken: String?, joParams: JSONObject, method: PaymentMethod, showSuccessMessage: Boolean, showErrorMessage: Boolean) = super<Stripe>.processPayment(tokenId, gToken, joParams, method, showSuccessMessage, showErrorMessage)

    override fun onPaymentConfirmed(data: JSONObject?, joParams: JSONObject): Boolean {
        // Closes the dialog on confirmation and reports the event as handled.
        dismiss()

        return true
    }

    override fun showError(errorSource: String, error: String, errorDetails: JSONObject?) = super<Stripe>.showError(errorSource, error, errorDetails)

    abstract fun getPositiveButtonTextId(): Int

    override fun configureDialog(db: AlertDialog.Builder) {
        // The empty listeners only create the buttons. bindPayButton replaces the positive one
        // through getButton, which keeps AlertDialog from dismissing on that click.
        db.setPositiveButton(getPositiveButtonTextId()) { _, _ -> }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    override val titleResId: Int? get() = null
    override fun getSubtitle(): String? = null
    override val isDialogCancelable: Boolean get() = true

    override fun setProgressVisible(progressVisible: Boolean) = super<Stripe>.setProgressVisible(progressVisible)

    /**
     * Looked up on each access, and null while there is no view.
     */
    override val progressView: View? get() = view?.findViewById<View>(R.id.progressMain)

    override fun notifyDismissed() {
        // Posts the dismissal as an event for other listeners.
        Event("cmdNotifyPaymentDismissed").post(0L)
    }

    /**
     * Credit pack sizes come from preferences, falling back to 5, 10 and 30. Unknown products give
     * null.
     */
    override fun getProductName(): CharSequence? {
        return when {
            product.contains(".monthly.") -> localizedString(R.string.subscription_monthly)

            product.contains(".yearly.") -> localizedString(R.string.subscription_annual)

            product == "credits.1.1" -> getPluralString(R.plurals.p_credits, getPrefs().getInt("smallCreditPackAmount", 5))

            product == "credits.2.1" -> getPluralString(R.plurals.p_credits, getPrefs().getInt("mediumCreditPackAmount", 10))

            product == "credits.3.1" || product == "credits.3.discount.1" -> getPluralString(R.plurals.p_credits, getPrefs().getInt("largeCreditPackAmount", 30))

            else -> null
        }
    }

    // Lifecycle -------------------------------------------------------------------------------------------------------

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The Stripe setup runs first, and then the help, apply and code views are registered on
        // the cardPayment test handles.
        super<Stripe>.onCreateView(savedInstanceState)

        cardPayment.button.help.set(getCachedView(ViewIds.bLearnMore) as com.dorderio.core.view.ImageView?)
        cardPayment.button.applyDiscountCode.set(getCachedView(ViewIds.bApplyDiscount) as com.dorderio.core.view.ImageView?)
        cardPayment.textField.discountCode.set(getCachedView(ViewIds.etDiscountCode) as TextInputEditText?)

        // Shadows the price property with its formatted text.
        val price = formatPrice(price)

        (getCachedView(ViewIds.tvPrice) as com.dorderio.core.view.TextView).text = if (product.contains(".monthly."))
            getFormattedString(R.string.billed_monthly_at_s, price)
        else if (product.contains(".yearly."))
            getFormattedString(R.string.billed_annually_at_s, price)
        else if (product.startsWith("credits.1.1".replaceAfter('.', "")))
            price
        else
            null

        (getCachedView(ViewIds.bLearnMore) as com.dorderio.core.view.ImageView).setTooltip(R.string.learn_more)
        (getCachedView(ViewIds.bLearnMore) as com.dorderio.core.view.ImageView).setOnClickListener {
            // Shows the free trial disclaimer.
            createAlert(R.string.free_trial_disclaimer, R.string.one_free_trial_per_person) {
                positiveButton(android.R.string.ok) {}
            }.showAlert()
        }

        // Only full-price monthly and yearly plans offer discount entry. A discount saved earlier
        // is shown again only when both its code and description were restored. Otherwise
        // applyDiscount(product) shows the trial, if any.
        if ((product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) || product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.')))
            && !product.contains(".discount.")
        ) {
            val discountDescription = discountDescription
            val discountCode = discountCode
            if (discountCode != null && discountDescription != null) {
                val d = discountDescription.fromHtml()
                showDiscountDescription(d ?: discountDescription)
            } else {
                applyDiscount(product)
            }

            // Each edit clears the error. A non-empty code makes the keyboard action press the
            // apply button, and an empty code removes that action.
            fun setDiscountCodeAction(code: CharSequence) {
                (getCachedView(ViewIds.etDiscountCode) as TextInputEditText).clearError()

                if (code.isEmpty()) {
                    (getCachedView(ViewIds.etDiscountCode) as TextView).setOnEditorActionListener(null)
                } else {
                    (getCachedView(ViewIds.etDiscountCode) as TextInputEditText).setOnEditorAction {
                        (getCachedView(ViewIds.bApplyDiscount) as com.dorderio.core.view.ImageView?)?.callOnClick()
                    }
                }
            }

            (getCachedView(ViewIds.etDiscountCode) as View).nextFocusDownId = R.id.et_card_number

            (getCachedView(ViewIds.etDiscountCode) as TextInputEditText).onTextChanged({ s, _, _, _ ->
                setDiscountCodeAction(s.trim())
            })

            // Sets up the action for text already present, for example after recreation.
            setDiscountCodeAction((getCachedView(ViewIds.etDiscountCode) as TextInputEditText).textOf)

            (getCachedView(ViewIds.bApplyDiscount) as com.dorderio.core.view.ImageView).setOnClickListener {
                applyDiscount((getCachedView(ViewIds.etDiscountCode) as TextInputEditText).textOf)
            }
        } else {
            (getCachedView(ViewIds.flDiscountCode) as FrameLayout).visibility = View.GONE
            (getCachedView(ViewIds.tvAppliedDiscount) as com.dorderio.core.view.TextView).visibility = View.GONE
            (getCachedView(ViewIds.llDiscountDescription) as LinearLayout).visibility = View.GONE
            // For other products the field is hidden first, and applyDiscount may still show a
            // saving, for example for discount plans or the discounted large pack.
            applyDiscount(product)
        }

        val progressView = progressView
        // The progress colours change only for the dark theme without a custom theme, and only
        // when the view is an AMDots.
        if (isDarkTheme && !hasCustomTheme)
            (progressView as? AMDots)?.setColors(resources.getTextArray(R.array.dark_theme_indicator_colors).map { Color.parseColor(it.toString()) })
    }

    override fun showMessage(message: String, isProgress: Boolean) = super<Stripe>.showMessage(message, isProgress)

    // Views -----------------------------------------------------------------------------------------------------------

    override fun bindPayButton(d: AlertDialog) {
        // Registers the dialog buttons on the test handles before the click handler is attached.
        cardPayment.button.payByCreditCard.set(d.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(AlertDialog.BUTTON_NEGATIVE))

        // Clicks are ignored while progress is showing. Payment starts when a discount is already
        // accepted or the field is empty. Otherwise the typed code is applied first, and a second
        // press pays.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (progressView?.visibility != View.VISIBLE && isAttached) {
                if (discountCode != null)
                    (cardWidget ?: return@setOnClickListener).pay(null)
                else {
                    if (((getCachedView(ViewIds.etDiscountCode) as TextInputEditText?)?.textOf?.length
                            ?: 0) > 0
                    )
                        applyDiscount((getCachedView(ViewIds.etDiscountCode) as TextInputEditText).textOf)
                    else
                        (cardWidget ?: return@setOnClickListener).pay(null)
                }
            }
        }
    }

    override fun isCardPaymentEnabled() = true

    override fun clearViewCache() {
        // Leaves the map in place and empties it.
        viewCache?.clear()
    }

    /**
     * A miss searches the current view and caches only views that are found, so it returns null
     * when there is no view or no match.
     */
    override fun getCachedView(viewId: Int): View? {
        if (viewCache == null)
            viewCache = hashMapOf()

        viewCache!![viewId]?.let { return it }

        return view?.findViewById<View?>(viewId)?.also {
            viewCache!![viewId] = it
        }
    }
}
