package com.dorderio.app.fragments.tour

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.prettified
import com.dorderio.menus.R

/**
 * The business onboarding's employees step (Screen.BUSINESS_ONBOARDING_EMPLOYEES, after the welcome
 * screen): the user picks the size of the business, which is saved as the user detail
 * "company_size" (in SetupBusiness's form, "2 10"); then the business set-up form follows, or the
 * set-up ends on the enterprise page when the user came from the welcome screen's enterprise
 * button ("argEnterprise").
 */
class BusinessOnboarding : SelectionListScreen<BusinessEmployees>(), OnboardingStep {
    override val screen = Screen.BUSINESS_ONBOARDING_EMPLOYEES

    override val hostActivity: ToolbarActivity? get() = toolbarActivity

    override var showDropOutDialog = true

    override val isIdle: Boolean get() = super<SelectionListScreen>.isIdle && super<OnboardingStep>.isIdle

    override fun selectableTypes(): List<BusinessEmployees> = BusinessEmployees.values().toList()

    override fun getItemLayout(viewType: Int) = R.layout.item_user_type_option

    override fun createViewHolder(v: View, viewType: Int) = OptionViewHolder(v)

    override fun optionTitle(item: BusinessEmployees) = sizeOf(item).replace(" plus", "+").replace(' ', '–')

    override fun onCreateView(state: Bundle?) {
        super.onCreateView(state)
        (getCachedView(R.id.tvTitle) as? TextView)?.setText(R.string.how_many_people_work_in_your_business_q)
    }

    override fun onNext() {
        val size = items.getOrNull(selectionId ?: return) ?: return
        if (!isIdle) return
        setProgressVisibility(View.VISIBLE)
        activity?.updateUserDetails("company_size" to sizeOf(size), onFailure = { setProgressVisibility(View.GONE) }) {
            setProgressVisibility(View.GONE)
            onSetupComplete()
            activity?.run {
                if (arguments?.getBoolean("argEnterprise") == true) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.dorderio_com_enterprise))))
                    finish()
                } else
                    // The business answers follow (status, industry, role), with the size just given
                    hostActivity?.showDialog(DialogScreen.SETUP_BUSINESS)
            }
        }
    }

    private fun sizeOf(item: BusinessEmployees) = item.prettified().substring(1)
}
