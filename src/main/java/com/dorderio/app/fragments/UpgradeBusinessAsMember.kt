/*
 * Builds its view in code with no layout resource: a vertical LinearLayout, centered and padded 24
 * dp on each side, holding one centered text view whose message is a format string filled in with
 * a second string resource.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R

/**
 * What a workspace member sees when a business feature needs the workspace's plan
 * (Screen.UPGRADE_BUSINESS_AS_MEMBER): only the workspace's admin can upgrade it.
 */
class UpgradeBusinessAsMember : ScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(24.dp, 24.dp, 24.dp, 24.dp)
            addView(TextView(context).apply {
                id = R.id.tvMessage
                gravity = Gravity.CENTER
                // The second string resource fills the message's placeholder; the text is set once
                // when the view is created and does not change afterwards.
                text = formatString(R.string.please_ask_your_admin_to_make_you_a_member_or_visit_s_etc, resString(R.string.dorderio_com_enterprise))
            })
        }
    }
}
