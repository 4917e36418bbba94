/*
 * Builds a two-button dialog in code for one cached team member, looked up by the company and user
 * ids in the arguments. One button opens a mail app addressed to the member, the other deletes the
 * membership on the server and then refreshes the companies; each dismisses the dialog.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.updateCompanies
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.formatString
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.menus.R
import config.ApiEndpoint

/**
 * What the user may do with a team member ("argCompanyId", "argUserId"): write to them, or take
 * them off the team.
 */
class UserOptions : DialogScreenFragment() {
    /**
     * Looked up again on each read; null when there are no arguments, no cached members for the
     * company, or no member with that user id.
     */
    private val member
        get() = arguments?.let { args -> Cache.teamMembers[args.getLong("argCompanyId")]?.firstOrNull { it.userId == args.getLong("argUserId") } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read once so both buttons act on the same member; with no member the label is empty and
        // Remove only dismisses.
        val member = member
        val label = member?.name ?: member?.email ?: ""
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                text = formatString(R.string.contact_s, label)
                setOnClickListener {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", member?.email, null)))
                    dismiss()
                }
            })
            addView(Button(context).apply {
                setText(R.string.remove)
                setOnClickListener { member?.let { remove(it.companyId, it.membershipId) }; dismiss() }
            })
        }
    }

    private fun remove(companyId: Long, membershipId: Long) {
        val activity = activity ?: return
        // The callback does not look at the response before refreshing the companies.
        FirestarterK<Any?>(activity, "brand/companies/$companyId/memberships/$membershipId", env = ApiEndpoint.url(), method = MethodType.DELETE,
            cb = { activity.updateCompanies { _, _, _ -> } })
    }
}
