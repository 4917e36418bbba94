/*
 * Base for setup-tour screens that show a list, mixing a RecyclerScreenFragment with
 * TourScreenDelegate. Nearly every tour hook is sent straight to the delegate's default by naming
 * super<TourScreenDelegate> explicitly. Idleness is the one place where both parents are combined,
 * and setup completion does nothing here. The delegate reaches the toolbar through hostActivity.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity

abstract class AccountSetupRecyclerScreen<T> : RecyclerScreenFragment<T>(), TourScreenDelegate {

    /**
     * Read from the delegate once, on first access, and then cached for the life of this instance.
     */
    override val reason: String by lazy { super<TourScreenDelegate>.reason }

    /**
     * Starts as true, and because it is a var, screens built on this class can turn the drop-out
     * dialog off.
     */
    override var showDropOutDialog = true

    override fun isSkipAllowed() = super<TourScreenDelegate>.isSkipAllowed()

    override fun getStepTitle(step: Int) = super<TourScreenDelegate>.getStepTitle(step)

    override fun getSubtitle(): String = super<TourScreenDelegate>.getSubtitle()

    override fun onStepShown() = super<TourScreenDelegate>.onStepShown()

    /**
     * Left empty here, so completing setup has no effect unless a subclass overrides this.
     */
    override fun onSetupComplete() {}

    override fun onDialogResult(screen: DialogScreen, result: Boolean) =
        super<TourScreenDelegate>.onDialogResult(screen, result)

    /**
     * A getter, so toolbarActivity is looked up again on each read, and it may be null.
     */
    override val hostActivity: ToolbarActivity? get() = toolbarActivity

    // Idle only when both the list and the setup flow are idle
    override val isIdle get() = super<RecyclerScreenFragment>.isIdle && super<TourScreenDelegate>.isIdle

    override fun setLoading(loading: Boolean) = super<TourScreenDelegate>.setLoading(loading)

    override fun onDismiss() = super<TourScreenDelegate>.onDismiss()

    override fun onEventMainThread(event: Event) = super<TourScreenDelegate>.onEventMainThread(event)

    override fun onScreenResult(screen: Screen, result: Boolean) =
        super<TourScreenDelegate>.onScreenResult(screen, result)

    override fun onFragmentResult(fragment: ScreenFragment, result: Boolean) =
        super<TourScreenDelegate>.onFragmentResult(fragment, result)
}
