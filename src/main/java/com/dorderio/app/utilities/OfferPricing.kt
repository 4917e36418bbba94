package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import com.android.billingclient.api.SkuDetails

/* Helpers of the upgrade offer screen: product lines, tracked product ids and price text. */

/** The user's first name, used in offer wording like "An offer for %s". */
val displayName: String get() = givenName

/** Whether the app runs as the PDF editor (its feature list shows PDF features first). */
val isPdfEditor: Boolean get() = UsageKt.pdfEditorEnabled()

/**
 * The products of a product line, in priority order: the remote config's
 * pricing.product_lines.<line> list when there is one, else [defaults].
 */
fun skusForProductLine(productLine: String, defaults: List<String>): List<String> {
    val list = Dorderio.remoteConfig?.optJSONObject("pricing")?.optJSONObject("product_lines")?.optJSONArray(productLine)
        ?: return defaults
    val skus = (0 until list.length()).mapNotNull { list.optString(it).takeIf { sku -> sku.isNotEmpty() } }
    return skus.ifEmpty { defaults }
}

/** A product id as tracked for an account: ".<accountId>" is appended when there is one. */
fun trackedSku(sku: String, accountId: String?): String = sku.withTracking(accountId)

/** A price in the local currency format, e.g. 35.6 -> "$35.60". */
fun toPriceString(price: Double): String = NumberFormat.getCurrencyInstance().format(price)

/**
 * [price] written like [sample], an already formatted price: its currency symbol and text around
 * the number are kept, e.g. ("€35,60", 0.68) -> "€0,68".
 */
fun priceWrittenLike(sample: String, price: Double): String {
    val number = Regex("[0-9][0-9.,\\s]*[0-9]|[0-9]").find(sample) ?: return toPriceString(price)
    val decimalComma = number.value.matches(Regex(".*,[0-9]{1,2}$"))
    val text = String.format(Locale.US, "%.2f", price).let { if (decimalComma) it.replace('.', ',') else it }
    return sample.replaceRange(number.range, text)
}

/** How many billing periods the introductory price lasts (0 without one). */
val SkuDetails.introductoryCycles: Int get() = introductoryPriceCycles

/** Whether the PDF tools (convert, merge) are part of this app. */
fun pdfFeaturesEnabled(): Boolean = UsageKt.pdfEditorEnabled()

/** The products of this product line, in priority order (see [skusForProductLine]). */
fun String.productIds(defaults: List<String>): List<String> = skusForProductLine(this, defaults)

/** A currency format for this ISO code; the locale's own currency when the code is empty or unknown. */
fun String.toCurrencyFormat(): NumberFormat = NumberFormat.getCurrencyInstance().also { format ->
    if (isNotEmpty()) runCatching { Currency.getInstance(uppercase()) }.getOrNull()?.let { format.currency = it }
}

