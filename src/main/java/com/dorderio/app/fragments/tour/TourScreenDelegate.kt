package com.dorderio.app.fragments.tour

import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

/**
 * A step of the account set-up flow (shown by AccountSetupActivity, an [AccountSetupBase]): the
 * defaults track the step, drive the host's progress and finish the flow when it is dismissed.
 */
interface TourScreenDelegate {
    val hostActivity: ToolbarActivity?

    /** Why the step is shown, sent with its analytics. */
    val reason: String get() = javaClass.simpleName

    /** Whether leaving the flow asks first. */
    var showDropOutDialog: Boolean

    val isIdle: Boolean get() = hostActivity?.isIdle != false

    fun isSkipAllowed(): Boolean = false

    fun getStepTitle(step: Int): String = (step + 1).toString()

    fun getSubtitle(): String = ""

    fun onStepShown() {
        Analytics.track("Account setup step", mapOf("step" to javaClass.simpleName, "reason" to reason))
    }

    fun onSetupComplete()

    fun onDialogResult(screen: DialogScreen, result: Boolean) {}

    fun setLoading(loading: Boolean) {
        if (loading) hostActivity?.showProgress() else hostActivity?.hideProgress()
    }

    /** The user leaves the set-up: the host closes. */
    fun onDismiss() {
        hostActivity?.finish()
    }

    fun onEventMainThread(event: Event) {
        if (event.name == "cmdAccountSetupFinished") onSetupComplete()
    }

    fun onScreenResult(screen: Screen, result: Boolean) {}

    fun onFragmentResult(fragment: ScreenFragment, result: Boolean) {}
}
