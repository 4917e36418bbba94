/*
 * Shows the onboarding welcome step as a list of user types that have an onboarding type, plus one
 * footer row offering an enterprise option. On create it preselects a choice, taken first from
 * cached user properties and otherwise from a company customization flag. A flow on the selected
 * ids refreshes the rows and reports whether anything is selected. Submitting, through the next
 * action or the enterprise button, saves the chosen use and seen pages to user properties, then
 * tracks analytics and routes onward from the update callback.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.Incentives
import com.dorderio.app.model.OnboardingType
import com.dorderio.app.model.UserType
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hasActiveSession
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.launchMain
import com.dorderio.app.utilities.updateUserProperties
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appName
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxF
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getStrings
import com.dorderio.core.base.hostContext
import com.dorderio.core.base.prefs
import com.dorderio.core.util.bind
import com.dorderio.core.util.lowercaseName
import com.dorderio.core.util.setTextOrHide
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.withArgument
import com.dorderio.menus.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONArray

class OnboardingWelcome : SelectionListScreen<UserType>(), OnboardingStep {
    override val screen: Screen = Screen.ONBOARDING_WELCOME

    override val hostActivity: ToolbarActivity? get() = toolbarActivity

    override val emptySelectionAllowed = true

    override val reason: String by lazy { super<OnboardingStep>.reason }

    override var showDropOutDialog = true

    /**
     * Submission goes ahead only when both parents report idle.
     */
    override val isIdle: Boolean
        get() = super<SelectionListScreen>.isIdle && super<OnboardingStep>.isIdle

    override val footerViewCount: Int
        get() = 1

    /**
     * Only UserType values with a non-null onboardingType become rows, kept in enum declaration
     * order.
     */
    override fun selectableTypes(): List<UserType> = UserType.values().filter { it.onboardingType != null }

    // The footer row (view type -1) offers the enterprise option
    override fun getItemLayout(viewType: Int) = if (viewType == -1) R.layout.item_user_type_enterprise else R.layout.item_user_type_option

    override fun createViewHolder(v: View, viewType: Int) = if (viewType == -1) EnterpriseViewHolder(v) else UserTypeViewHolder(v)

    inner class EnterpriseViewHolder(v: View) : ItemHolder(v, false) {
        init {
            v.findViewById<TextView>(R.id.bEnterprise).let {
                // The link text is HTML formatted with the app name, and clicking it submits with
                // enterprise set to true.
                it.text = formatString(R.string.enterprise_team_q_see_our_solution_etc, appName(this@OnboardingWelcome.hostContext())).toHtml()
                it.setOnClickListener { submit(true) }
            }
        }

        // The footer shows no per-item data, so binding does nothing.
        override fun onBind(position: Int, item: UserType) {
        }
    }

    inner class UserTypeViewHolder(v: View) : OptionViewHolder(v) {
        private val tvDetail: TextView by bind(R.id.tvDetail)

        override fun onBind(position: Int, item: UserType) {
            super.onBind(position, item)

            // Types without an onboardingType leave tvDetail untouched.
            item.onboardingType?.let {
                tvDetail.setTextOrHide(it.description)
            }
        }
    }

    override fun getItemId(position: Int, item: UserType): Nothing? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preselection runs only when no selection is already set. The last cached
        // "dorderio_general_use" value maps to its onboardingType ordinal. Failing that, a company
        // "preselect_business" key gives BUSINESS when true and PERSONAL when false. With neither,
        // the selection stays null.
        if (initialSelection == null) {
            initialSelection = Cache.userProperties?.get("dorderio_general_use")?.lastOrNull()?.toEnumName()?.let {
                UserType.valueOf(it).onboardingType?.ordinal
            } ?: Dorderio.company?.optJSONObject("company_customization")?.takeIf { it.has("preselect_business") }?.let {
                (if (it.optBoolean("preselect_business", true)) OnboardingType.BUSINESS else OnboardingType.PERSONAL).ordinal
            }
        }

        // Set only on fresh creation, so a recreated screen does not track the open event again.
        trackOpen = savedInstanceState == null
    }

    override fun onCreateView(state: Bundle?) {
        super.onCreateView(state)

        recyclerView.setPaddingRelative(
            dpToPx(16),
            dpToPxF(4f).toInt(),
            dpToPxF(16f).toInt(),
            dpToPxF(4f).toInt()
        )

        // Every emission refreshes the rows, but onSelectionChanged fires only when the count
        // changes. For example, {} to {3} fires it, while {3} to {5} does not. Collection is tied
        // to the view lifecycle.
        selectedIds.onEach {
            refresh()
        }.distinctUntilChanged { old, new ->
            // Only react when the number of selected items changes
            old.size == new.size
        }.onEach { selectedIds ->
            onSelectionChanged(selectedIds.isNotEmpty())
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()

        if (trackOpen) {
            // Cleared before tracking, so later resumes skip the event.
            trackOpen = false
            Analytics.track("Welcome", mapOf("reason" to reason))
        }
    }

    override fun onHostAttached() {}

    override fun onNext() {
        submit(false)
    }

    private fun submit(enterprise: Boolean) {
        if (isIdle) {
            sendCommand("cmdReactedToOnboardingWelcome")
            // Enterprise submissions call setDefaultType with the BUSINESS ordinal before the
            // selected item is looked up.
            if (enterprise) setDefaultType(OnboardingType.BUSINESS.ordinal)
            // If no item's ordinal equals selectionId, nothing beyond the command above happens.
            items.firstOrNull { it.ordinal == selectionId }?.let { userType ->
                setProgressVisibility(VISIBLE)

                // BUSINESS calls onSetupComplete before the properties update is sent.
                if (userType == UserType.BUSINESS)
                    onSetupComplete()

                // The stored set is copied so "business_onboarding" can be added, then sent as a
                // JSON array in extra.
                val seenPages = prefs().getStrings("seen_pages").toMutableSet()
                seenPages += "business_onboarding"

                // onResponse hides the progress and returns true. The trailing lambda does the
                // tracking and navigation.
                activity?.updateUserProperties(
                    "dorderio_general_use" to userType.lowercaseName(),
                    extra = jsonObject().put("seen_pages", JSONArray().apply { seenPages.forEach { put(it) } }),
                    onResponse = {
                        setProgressVisibility(GONE)
                        true
                    }
                ) {
                    Analytics.track("dorderio_general_use", mapOf("value" to userType.lowercaseName(), "reason" to reason))

                    Incentives.trigger(Incentive.SETUP_START)

                    activity?.run {
                        // Enterprise or any non-PERSONAL type opens the employees screen with
                        // argEnterprise. PERSONAL launches main only when there is no active
                        // session, then finishes the activity.
                        if (enterprise || userType != UserType.PERSONAL) {
                            showNextScreen(Screen.BUSINESS_ONBOARDING_EMPLOYEES.create().withArgument("argEnterprise" to enterprise))
                        } else {
                            if (!hasActiveSession())
                                launchMain(reason + " onboarding")
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts true, and onCreate overwrites it before the first resume.
     */
    private var trackOpen = true
}
