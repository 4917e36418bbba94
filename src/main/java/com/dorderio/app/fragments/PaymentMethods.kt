package com.dorderio.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.base.dp
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * The payment method picker (DialogScreen.PAYMENT_METHODS). A choice is posted as a
 * "cmdExecuteAction" event with the method as data and the "item" argument (the asking screen's
 * id) as id, so only the screen that opened the picker acts on it. With "argGooglePay" the
 * choices are card and Google Pay (print checkout), else Play billing and card.
 */
class PaymentMethods : DialogScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val item = arguments?.getLong("item") ?: 0L
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(8.dp, 8.dp, 8.dp, 8.dp)
            // "argGooglePay" (print checkout) offers Google Pay beside the card instead of Play billing.
            val methods = if (arguments?.getBoolean("argGooglePay") == true) listOf(PaymentMethod.CARD, PaymentMethod.GOOGLE_PAY)
            else listOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)
            methods.forEach { method ->
                addView(TextView(context).apply {
                    setText(method.titleRes)
                    setPadding(16.dp, 12.dp, 16.dp, 12.dp)
                    setOnClickListener {
                        Event("cmdExecuteAction", data = method, id = item.toInt()).post()
                        dismissAllowingStateLoss()
                    }
                })
            }
        }
    }
}
