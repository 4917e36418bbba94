// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_order_print_payment.
package kotlinx.android.synthetic.main.activity_order_print_payment

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardMultilineWidget

/**
 * Every read repeats the findViewById lookup, because this stub keeps no view cache, unlike the
 * plugin, which stored found views for each activity.
 */
val Activity.bEnterBillingAddress: Button get() = findViewById<Button>(R.id.bEnterBillingAddress)
val Activity.bEnterFullAddress: Button get() = findViewById<Button>(R.id.bEnterFullAddress)
val Activity.bOrder: Button get() = findViewById<Button>(R.id.bOrder)
val Activity.cardInput: CardMultilineWidget get() = findViewById<CardMultilineWidget>(R.id.cardInput)
val Activity.etAddress: EditText get() = findViewById<EditText>(R.id.etAddress)
val Activity.etPaymentMethod: EditText get() = findViewById<EditText>(R.id.etPaymentMethod)
val Activity.etPostcode: EditText get() = findViewById<EditText>(R.id.etPostcode)
val Activity.flAddress: FrameLayout get() = findViewById<FrameLayout>(R.id.flAddress)
val Activity.tilPaymentMethod: TextInputLayout get() = findViewById<TextInputLayout>(R.id.tilPaymentMethod)
val Activity.tilPhoneNumber: TextInputLayout get() = findViewById<TextInputLayout>(R.id.tilPhoneNumber)
val Activity.tvCopies: TextView get() = findViewById<TextView>(R.id.tvCopies)
val Activity.tvDescription: TextView get() = findViewById<TextView>(R.id.tvDescription)
val Activity.tvPrice: TextView get() = findViewById<TextView>(R.id.tvPrice)
val Activity.tvProductPrice: TextView get() = findViewById<TextView>(R.id.tvProductPrice)
val Activity.tvShippingMethod: TextView get() = findViewById<TextView>(R.id.tvShippingMethod)
val Activity.tvShippingPrice: TextView get() = findViewById<TextView>(R.id.tvShippingPrice)
val Activity.tvShippingTime: TextView get() = findViewById<TextView>(R.id.tvShippingTime)
