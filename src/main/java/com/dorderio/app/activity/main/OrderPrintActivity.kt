package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.toastError
import com.dorderio.core.util.Logger
import com.dorderio.core.util.fromJson
import com.google.gson.reflect.TypeToken
import models.PrintOrder
import org.json.JSONObject
import printing.Address
import java.util.Locale

/** What Hilt generates for OrderPrintActivity: nothing is injected. */
interface OrderPrintActivityComponent {
    fun inject(activity: OrderPrintActivity)
}

/**
 * A step of ordering prints of a design: the order (argPrintOrder) the print flow made, the address
 * (argPrintAddress) and shipping method (argPrintShippingMethod) chosen so far. The steps are
 * delivery (address and shipping) and payment.
 */
abstract class OrderPrintActivity : Hilt_OrderPrintActivity() {
    lateinit var order: PrintOrder
    var address: Address? = null
    var shippingMethod: ShippingMethod? = null

    /** The name of the step in analytics and the title. */
    open val screenName: String = "Print"
    /** The number of steps of the order, shown in the title; null hides it. */
    open val stepCount: Int? = null
    open val isPaymentStep: Boolean = false

    open fun isRootScreen(): Boolean = true

    open fun layoutId(): Int = 0
    override val layoutId: Int get() = layoutId()

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = savedInstanceState ?: intent.extras
        order = extras?.getString("argPrintOrder").fromJson(object : TypeToken<PrintOrder>() {}) ?: PrintOrder()
        address = extras?.getString("argPrintAddress").fromJson(object : TypeToken<Address>() {})
        shippingMethod = extras?.getString("argPrintShippingMethod").fromJson(object : TypeToken<ShippingMethod>() {})
        super.onCreate(savedInstanceState)
        title = screenName + (stepCount?.let { " (${if (isPaymentStep) it else it - 1}/$it)" } ?: "")
        supportActionBar?.setDisplayHomeAsUpEnabled(!isRootScreen())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argPrintOrder", com.google.gson.Gson().toJson(order))
        address?.let { outState.putString("argPrintAddress", com.google.gson.Gson().toJson(it)) }
        shippingMethod?.let { outState.putString("argPrintShippingMethod", com.google.gson.Gson().toJson(it)) }
    }

    /** Reports a failure of the print service ([source], [error]) with what it was about. */
    fun errorData(source: String, error: String, data: JSONObject?) {
        Logger.reportException(Exception("$source: $error ${data ?: ""}"))
        toastError()
    }
}

/** The user's money in the order's currency, from pennies: 1950 pennies of GBP is "GBP 19.50". */
fun formatPennies(pennies: Double, currency: String?): String =
    String.format(Locale.US, "%s %.2f", currency ?: "", pennies / 100.0).trim()

/** The order's summary on a print step's screen. */
fun Logger.fillPrintOrderViews(
    order: PrintOrder, shippingMethod: ShippingMethod,
    tvCopies: TextView, tvProductPrice: TextView, tvDescription: TextView,
    tvShippingTime: TextView, tvShippingPrice: TextView, tvShippingMethod: TextView, tvPrice: TextView
) {
    val amount = order.price?.amount?.toDouble() ?: 0.0
    tvDescription.text = listOfNotNull(order.size, order.paper, order.coating).joinToString(", ")
    tvCopies.text = "${order.details?.ids?.size ?: 1}"
    tvProductPrice.text = formatPennies(amount, order.price?.currency)
    tvShippingMethod.text = shippingMethod.name
    tvShippingTime.text = shippingMethod.uid
    tvShippingPrice.text = formatPennies(shippingMethod.price, order.price?.currency)
    tvPrice.text = formatPennies(amount + shippingMethod.price, order.price?.currency)
}

val PaymentMethod.title: Int get() = titleRes

val PaymentMethod.icon: Int? get() = if (this == PaymentMethod.CARD) com.dorderio.menus.R.drawable.ic_payment_24dp else com.dorderio.menus.R.drawable.source_google
