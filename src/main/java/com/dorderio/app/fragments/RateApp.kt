package com.dorderio.app.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.openUrl
import com.dorderio.menus.R

/** Asks the user to rate the app (the drawer's "Rate" item); rating opens the app's store page. */
class RateApp : DialogScreenFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.rate_s, getString(R.string.app_name)))
            .setPositiveButton(R.string.rate_now) { _, _ -> requireContext().openUrl("market://details?id=${requireContext().packageName}") }
            .setNegativeButton(R.string.not_now, null)
            .create()
}
