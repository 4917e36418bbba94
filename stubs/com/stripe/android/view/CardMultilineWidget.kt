// Stand-in for com.stripe.android.view.CardMultilineWidget (Stripe Android): a card entry view with fields for
// the number (view id et_card_number from the app's resources), expiry (MM/YY) and CVC; cardParams gives the
// entered card when the fields are valid, else null.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.CardParams

class CardMultilineWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private fun field(hint: String, idName: String): EditText = EditText(context).also {
        it.hint = hint
        it.inputType = InputType.TYPE_CLASS_NUMBER
        it.id = resources.getIdentifier(idName, "id", context.packageName).takeIf { id -> id != 0 } ?: View.generateViewId()
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private val numberField = field("Card number", "et_card_number")
    private val expiryField = field("MM/YY", "et_expiry")
    private val cvcField = field("CVC", "et_cvc")

    init {
        orientation = VERTICAL
    }

    val cardParams: CardParams?
        get() {
            val number = numberField.text.toString().filter { it.isDigit() }
            val expiry = Regex("""(\d{1,2})\s*/\s*(\d{2}|\d{4})""").matchEntire(expiryField.text.toString().trim())
            val cvc = cvcField.text.toString().trim()
            val month = expiry?.groupValues?.get(1)?.toInt() ?: return null
            val year = expiry.groupValues[2].toInt().let { if (it < 100) 2000 + it else it }
            // Past expiry dates pass here, while Stripe's widget rejects an expired card.
            if (number.length !in 12..19 || !luhn(number) || month !in 1..12 || cvc.length !in 3..4 || !cvc.all { it.isDigit() }) return null
            return CardParams(number, month, year, cvc)
        }

    /**
     * Stripe's widget also marks each invalid field with an error, while this stub shows nothing
     * and only returns the result.
     */
    fun validateAllFields(): Boolean = cardParams != null

    private fun luhn(number: String): Boolean = number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0
}
