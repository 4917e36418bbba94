package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

/**
 * A step of the onboarding shown in AccountSetupActivity: the host's Next button sends
 * "cmdSubmit" (tagged with the host's hash code), which runs [onNext]; the step turns that button
 * on or off with [setNextEnabled] and goes on with [showNextScreen].
 */
interface OnboardingStep {
    val hostActivity: ToolbarActivity?

    /** Why the onboarding is shown (the host's "argReason"), sent with the step's analytics. */
    val reason: String get() = hostActivity?.intent?.getStringExtra("argReason") ?: "account_setup"

    /** Whether leaving the onboarding asks first. */
    var showDropOutDialog: Boolean

    val isIdle: Boolean get() = hostActivity?.isIdle != false

    /** The step is shown in its host: by default Next waits for an answer. */
    fun onHostAttached() = setNextEnabled(false)

    /** The host's Next button was tapped. */
    fun onNext()

    /** The set-up counts as done (the host records it when it is an AccountSetupBase). */
    fun onSetupComplete() {
        (hostActivity as? AccountSetupBase)?.onSetupFinished()
    }

    fun setNextEnabled(enabled: Boolean) {
        hostActivity?.let { Event("cmdSetNextEnabled", null, it.hashCode(), null, enabled).post() }
    }

    /** Shows [fragment] as the next step, the current one staying on the back stack. */
    fun showNextScreen(fragment: ScreenFragment) {
        hostActivity?.showScreen(fragment, addToBackStack = true)
    }
}
