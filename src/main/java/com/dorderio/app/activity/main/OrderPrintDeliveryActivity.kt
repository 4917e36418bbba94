/*
 * Runs the delivery step on top of OrderPrintAddressActivity's address handling. It shows the
 * order and its price, restores or loads an address, and fetches the shipping methods for that
 * address. It maps the checked radio button to a method by position, then starts payment with
 * request 9003. The methods list and the radio buttons must stay in the same order for that
 * mapping to hold.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toastError
import com.stripe.android.model.Token
import com.dorderio.core.base.set
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import printing.Address

/**
 * Print order, delivery step (opened by the print proof, request 9002): the shipping address is
 * saved, the printer's shipping methods for it are listed, and the chosen one goes on to payment
 * (OrderPrintPaymentActivity). A paid order ends the flow with RESULT_OK.
 */
class OrderPrintDeliveryActivity : OrderPrintAddressActivity() {
    override val screenName = "Print"
    override val stepCount: Int? = 4

    private var methods: List<ShippingMethod> = emptyList()

    override fun layoutId() = R.layout.activity_order_print_delivery

    /**
     * Null fields print as "null" in the template. Size A4, paper gloss and coating matte give
     * "print_size_A4_paper_gloss_coating_matte".
     */
    override fun productId(): String = "print_size_${order.size}_paper_${order.paper}_coating_${order.coating}"

    override fun onCreateView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tvDescription).text = listOfNotNull(order.size, order.paper, order.coating).joinToString(", ")
        // A missing price amount is shown as 0.
        findViewById<TextView>(R.id.tvPrice).text = formatPennies(order.price?.amount?.toDouble() ?: 0.0, order.price?.currency)
        // Prefers an address already held, then the JSON that saveAddress stored under
        // prefsKeyPrintAddress. Only when neither exists are addresses loaded.
        val saved = address ?: prefs.getString("prefsKeyPrintAddress", null).fromJson(object : TypeToken<Address>() {})
        if (saved != null) { address = saved; fillAddressForm(saved) } else loadAddresses()
        // The checked button's position in the group is the index into methods, because
        // loadShippingMethods adds one button per method in list order. An index outside the list
        // clears shippingMethod.
        findViewById<RadioGroup>(R.id.rgShippingMethods).setOnCheckedChangeListener { group, id ->
            shippingMethod = methods.getOrNull(group.indexOfChild(group.findViewById(id)))
        }
        findViewById<Button>(R.id.bContinue).setOnClickListener { if (canInteract()) placeOrder() }
    }

    override fun saveAddress(address: Address) = prefs.set("prefsKeyPrintAddress", address.toJson())

    override fun onAddressUpdated(received: Address, formattedAddress: String, continueWithOrder: Boolean) {
        super.onAddressUpdated(received, formattedAddress, continueWithOrder)
        // Fetches only while no method is chosen, so a later address update keeps the current list
        // and the user's choice.
        if (shippingMethod == null) loadShippingMethods(received)
    }

    /** The printer's ways to ship the order to [address]. */
    private fun loadShippingMethods(address: Address) {
        setProgressVisibility(View.VISIBLE)
        FirestarterK<JSONArray>(this, "print/orders/${order.uid}/shipping?country=${address.countryCode.orEmpty()}") { response ->
            setProgressVisibility(View.GONE)
            // A missing or unparsable result shows an error and returns before assigning, so the
            // previous methods and buttons stay.
            methods = response.result?.toString().fromJson(object : TypeToken<List<ShippingMethod>>() {}) ?: return@FirestarterK toastError()
            val group = findViewById<RadioGroup>(R.id.rgShippingMethods)
            // Clearing first keeps button positions equal to list indices when methods are
            // reloaded.
            group.removeAllViews()
            methods.forEach { m ->
                group.addView(RadioButton(this).apply { text = "${m.name} (${formatPennies(m.price, order.price?.currency)})"; id = View.generateViewId() })
            }
            findViewById<View>(R.id.tvShippingMethod).visibility = if (methods.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun placeOrder() {
        // Blocks only when an address is set, methods exist and none is chosen. With no methods
        // listed, the base placeOrder still runs.
        if (address != null && methods.isNotEmpty() && shippingMethod == null) return toast(R.string.shipping_method).let {}
        super.placeOrder()
    }

    override fun shipTo(address: Address, action: ShippingMethod) {
        startActivityForResult(Intent(this, OrderPrintPaymentActivity::class.java)
            .putExtra("argPrintOrder", order.toJson())
            .putExtra("argPrintAddress", address.toJson())
            .putExtra("argPrintShippingMethod", action.toJson()), 9003)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A paid order passes RESULT_OK back to the screen that opened this step and closes it.
        // Any other result leaves the user here.
        if (requestCode == 9003 && resultCode == Activity.RESULT_OK) { setResult(Activity.RESULT_OK); finish() }
    }

    override fun onSuccess(result: Token) = payWithToken(result.id)

}
