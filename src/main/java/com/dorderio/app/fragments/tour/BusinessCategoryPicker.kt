package com.dorderio.app.fragments.tour

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.menus.R
import model.BusinessCategory

/**
 * The industry picker of the business set-up (DialogScreen.BUSINESS_CATEGORY_PICKER): a list of
 * industries; the picked one is sent as "cmdCategorySelected" with its BusinessCategory.
 */
class BusinessCategoryPicker : DialogScreenFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val industries = resources.getStringArray(R.array.business_categories)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.industry)
            .setItems(industries) { _, which ->
                Event("cmdCategorySelected", BusinessCategory(industries[which])).post()
                dismiss()
            }
            .create()
    }
}
