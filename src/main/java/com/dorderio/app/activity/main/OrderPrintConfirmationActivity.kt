/*
 * Shows a read-only, centred summary of a paid print order. The order and its shipping method come
 * back from JSON intent extras through Gson type tokens, and each part is one line of a single
 * TextView.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.dorderio.app.model.ShippingMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fromJson
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import models.PrintOrder

/** The print order is paid ("item": the server's order id): what was ordered and how it ships. */
class OrderPrintConfirmationActivity : ToolbarActivity() {
    override fun onCreateView(savedInstanceState: Bundle?) {
        val order = intent.getStringExtra("argPrintOrder").fromJson(object : TypeToken<PrintOrder>() {})
        val method = intent.getStringExtra("argPrintShippingMethod").fromJson(object : TypeToken<ShippingMethod>() {})
        setTitle(R.string.order_placed)
        container?.addView(TextView(this).apply {
            gravity = Gravity.CENTER
            // listOfNotNull drops a missing item id, order or method. Within the order line, null
            // fields are also skipped, so size A4, no paper and coating matte reads "A4, matte".
            text = listOfNotNull(getString(R.string.order_placed), intent.getStringExtra("item"),
                order?.let { listOfNotNull(it.size, it.paper, it.coating).joinToString(", ") }, method?.name).joinToString("\n")
        })
    }
}
