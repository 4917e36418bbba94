package common

import java.text.NumberFormat

/** A credit balance as shown to the user: whole credits without decimals, parts with up to two. */
fun formatCredit(credit: Double): String =
    NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(credit)
