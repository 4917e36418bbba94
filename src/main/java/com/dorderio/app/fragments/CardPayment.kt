/*
 * Builds the card checkout dialog in code. onCreateDialog makes an AlertDialog titled with the
 * product name, lets the StripePayment base configure it, and sets the form from buildForm as its
 * view. The form is kept in form so onCreateView can return that same view, and it is dropped when
 * the view is destroyed. The pay button is bound only after the dialog is shown, and
 * notifyDismissed runs after each dismissal.
 */
package com.dorderio.app.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.base.dp
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.menus.R
import com.dots.abedalkareem.amdotsview.AMDots
import com.stripe.android.view.CardMultilineWidget

/**
 * The card checkout dialog (DialogScreen.CARD_PAYMENT) for the product in "argProduct", opened for
 * "argReason": product and price, discount code (subscriptions), card entry and the pay button.
 */
class CardPayment : StripePayment() {

    /**
     * Set by buildForm. It is null before the dialog is built and again after onDestroyView.
     */
    private var form: View? = null

    override fun getPositiveButtonTextId(): Int = R.string.pay_by_credit_card

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        getProductName()?.let { builder.setTitle(it) }
        configureDialog(builder)
        // The form is built here, before DialogFragment calls onCreateView, which only returns it.
        builder.setView(buildForm())
        return builder.create().also { dialog ->
            dialog.setCancelable(isDialogCancelable)
            // bindPayButton runs from the show listener, after the AlertDialog has created its
            // buttons.
            dialog.setOnShowListener { bindPayButton(dialog) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = form

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the form view so the fragment does not hold it after its view is gone.
        form = null
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        notifyDismissed()
    }

    /**
     * Each view gets the id the checkout refers to. The learn-more icon, the applied discount, the
     * discount description, the message and the progress dots all start hidden (GONE).
     */
    private fun buildForm(): View {
        val context = requireContext()
        fun text(id: Int) = TextView(context).apply { this.id = id }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp, 8.dp, 24.dp, 8.dp)
        }
        root.addView(LinearLayout(context).apply {
            addView(text(R.id.tvPrice))
            addView(ImageView(context).apply { id = R.id.bLearnMore; setImageResource(android.R.drawable.ic_menu_help); visibility = View.GONE })
        })
        root.addView(FrameLayout(context).apply {
            id = R.id.flDiscountCode
            addView(TextInputEditText(context).apply { id = R.id.etDiscountCode; setHint(R.string.discount_code) })
            // The apply icon is 40dp square, pinned to the end of the discount field and centred
            // vertically over it.
            addView(ImageView(context).apply { id = R.id.bApplyDiscount; setImageResource(android.R.drawable.ic_menu_send) },
                FrameLayout.LayoutParams(40.dp, 40.dp, android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL))
        })
        root.addView(text(R.id.tvAppliedDiscount).apply { setText(R.string.discount_code); visibility = View.GONE })
        root.addView(LinearLayout(context).apply {
            id = R.id.llDiscountDescription
            visibility = View.GONE
            addView(text(R.id.tvDiscountDescription))
        })
        root.addView(CardMultilineWidget(context))
        root.addView(text(R.id.tvMessage).apply { visibility = View.GONE })
        root.addView(AMDots(context).apply { id = R.id.progressMain; visibility = View.GONE })
        return root.also { form = it }
    }
}
