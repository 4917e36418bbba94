/*
 * Builds the credit reward dialog's content in code. It is a centred vertical column showing the
 * user's credit count, phrased through a plural resource, with a done button that closes the
 * dialog.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.utilities.credits
import com.dorderio.core.base.dp
import com.dorderio.core.base.pluralString
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.menus.R

/**
 * The credit reward dialog (DialogScreen.CREDIT_REWARD): the credit balance the server reported
 * (prefsKeyCredit) and a button that closes it. It grants nothing itself.
 */
class CreditReward : DialogScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(24.dp, 24.dp, 24.dp, 16.dp)
            addView(TextView(context).apply {
                id = R.id.tvCredit
                gravity = Gravity.CENTER
                // credits() is passed twice: the first picks the plural form and the second is the
                // number formatted into it.
                text = pluralString(R.plurals.p_you_have_d_credits, credits(), credits())
            })
            addView(Button(context).apply {
                setText(R.string.done)
                // dismissAllowingStateLoss closes the dialog even after the activity's state is
                // saved, where dismiss would throw.
                setOnClickListener { dismissAllowingStateLoss() }
            })
        }
    }
}
