package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.withArgs
import com.dorderio.menus.BuildConfig
import com.squareup.picasso.Transformation
import androidx.fragment.app.Fragment
import android.os.Bundle
import android.webkit.CookieManager
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.prefs
import com.dorderio.core.util.Logger
import com.dorderio.core.util.isOnline
import java.math.BigDecimal
import org.json.JSONObject
import okhttp3.OkHttpClient
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import com.dorderio.menus.R

// What the payment and upgrade screens call: support and retry prompts, credit and plan purchases, prices.

/** Support contact is off when the server's config says so (support.disabled). */
fun Context.isSupportDisabled(): Boolean = Dorderio.config()?.optJSONObject("support")?.optBoolean("disabled") == true

/** Tells the user the request failed and offers to try again with [action]. */
fun Activity.offerRetry(action: () -> Unit) {
    if (isFinishing) return
    alertCompat(getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)) {
        positiveButton(R.string.retry) { action() }
        negativeButton(android.R.string.cancel) { }
    }.show()
}

/** Opens the purchase of credits for [reason] in the way [purchaseMode] names. */
fun Activity.buyCredit(reason: String) {
    when (com.dorderio.app.activity.purchaseMode()) {
        1 -> startActivity(Intent().setClassName(this, "com.dorderio.app.activity.CreditOfferActivity").putExtra("FROM_REDIRECT", true))
        3 -> startActivity(Intent().setClassName(this, "com.dorderio.app.activity.PayPalActivity").putExtra("argReason", reason))
        2 -> (this as? ToolbarActivity)?.showDialog((DialogScreen.CARD_PAYMENT.create() as DialogScreenFragment).withArgs("argReason" to reason, "argProduct" to "credits.3.1"))
    }
}

/** Opens the plan upgrade screen (the Pro Plus offer, shown without its time check) for [reason]. */
fun openUpgradeScreen(activity: Activity?, reason: String, purchaseFlow: Boolean = false, licenseFlow: Boolean = false) {
    Analytics.track("Open upgrade screen", mapOf("reason" to reason, "purchase_flow" to purchaseFlow, "license_flow" to licenseFlow))
    activity?.startActivity(Intent().setClassName(activity, "com.dorderio.app.activity.UpgradeOfferActivity").putExtra("FROM_REDIRECT", true).putExtra("reason", reason))
}

/** Stock images are free to use with the user's plan (Pro Plus and business plans). */
fun hasUnlimitedImages(): Boolean = isProPlus

/** The page image size segment to load a [width] x [height] page's thumbnail at ("/344/", "/877/" or "/1754/"). */
fun thumbnailSize(width: Number?, height: Number?): String = maxOf(width?.toDouble() ?: 0.0, height?.toDouble() ?: 0.0).let {
    when {
        it <= 344.0 -> "/344/"
        it <= 877.0 -> "/877/"
        else -> "/1754/"
    }
}

/** Rounds the corners of a loaded image by [radius] px. */
class RoundedTransform(private val radius: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        if (output != source) source.recycle()
        return output
    }

    override fun key(): String = "rounded($radius)"
}

/** Tells the user that the request failed. */
fun Fragment.showErrorMessage() {
    context?.alertCompat(getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc))?.show()
}

/** [price] in US dollars, as the card checkout charges it ("$9.95"). */
fun formatPrice(price: Double?): String =
    NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance("USD") }.format(price ?: 0.0)

/** The account is the PDF editor's (payments are booked to it). */
fun isPdfAccount(): Boolean = isPdfApp()

/** The HTTP client of the payment calls. */
val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

/** Tells [then] whether the user is offline (and so must go online first). */
fun Activity?.userNeedsToGoOnline(then: (Boolean) -> Unit) = then(!isOnline(this))

/** Runs [onApiError] when the request failed on the server; offline, the user is told to connect instead. */
fun Activity.apiErrorOrNoInternet(onApiError: () -> Unit) {
    if (isOnline(this)) onApiError() else com.dorderio.core.util.toast(this, R.string.please_check_your_internet_connection_and_try_again)
}

/** A payment error as the user reads it (the processor's message, without its exception class). */
fun userFacingError(message: String): String = message.substringAfter("Exception: ").ifEmpty { message }

/** The country of the user's account, else of the device. */
fun userCountry(): String = prefs().getString("user_country", null)?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country

/** Formats amounts in [currency]. */
fun currencyFormat(currency: String): NumberFormat =
    NumberFormat.getCurrencyInstance(Locale.getDefault()).apply { this.currency = Currency.getInstance(currency) }

/** Writes the web session's cookies to storage so the web pages see the new state. */
fun Activity.syncCookies(flush: Boolean) {
    if (flush) CookieManager.getInstance().flush()
}

/** Asks the server for the account again; the credit screens hear the fetch and the new balance. */
fun Activity.refreshCredits() {
    Event("cmdNotifyFetchingCredit").post()
    FirestarterK<JSONObject>(this, "business/users/me", callback = { response ->
        response.result?.takeIf { response.status == 200 }?.let { storeUserState(it) }
        Event("cmdNotifyCreditChanged").post()
    })
}

/** After a payment the server confirmed: the plan and credits are read again from the server. */
fun Activity.purchaseSuccess(madePurchase: Boolean) {
    if (madePurchase) refreshCredits()
}

/** Purchases reported to Facebook's app events; the Facebook stand-in keeps no events, so they are only logged. */
object FacebookPurchaseLogger {
    fun logPurchase(amount: BigDecimal, currency: Currency, parameters: Bundle) {
        Logger.info("Purchase of $amount ${currency.currencyCode}: $parameters")
    }
}

/** Tells the user which assets are now licensed, then runs [then] once the message is closed. */
fun Activity.showLicensedAssets(assets: List<com.dorderio.app.model.Asset>, then: () -> Unit) {
    val names = assets.mapNotNull { it.name?.takeIf { n -> n.isNotEmpty() } ?: it.url }.joinToString("\n")
    val dialog = alertCompat(names.ifEmpty { getString(R.string.payment_successful) }, getString(R.string.payment_successful)) {
        positiveButton(android.R.string.ok) { }
    }.show()
    if (dialog == null) then() else dialog.setOnDismissListener { then() }
}
