/*
 * Holds process-wide mutable settings in one singleton: the page and drawer-entry arrays, a page
 * limit, a default tab and several nullable hook objects that other code assigns and then calls.
 * Every field is a plain var with no synchronization, so readers see whatever was last assigned.
 * Only customColor has logic, and it derives customTextColor from the color it is given.
 */
package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

import com.dorderio.core.base.ScreenType
import com.dorderio.core.activity.DrawerEntry
import com.dorderio.core.base.isLightColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.LaunchInfo

object Config {

    /**
     * pages and pageStates are separate arrays, and nothing here keeps them the same length or in
     * the same order.
     */
    var pages: Array<ScreenType> = arrayOf()

    var pageStates: Array<DrawerEntry> = arrayOf()

    var pageLimit = 0

    var defaultTabPosition = 0

    var CREATE_SCREENS: Array<ScreenType> = arrayOf()

    var CREATE_DRAWER_ITEMS: Array<DrawerEntry> = arrayOf()

    /**
     * These hook objects stay null until the app assigns them, so every caller has to handle null.
     */
    var sessionListener: SessionListener? = null

    var contextModifier: ContextModifier? = null

    var fragmentCallbacks: FragmentCallbacks? = null

    var activityCallbacks: ActivityCallbacks? = null

    var viewStateSetter: ViewStateSetter? = null

    var showcasePrefsModifier: () -> String = { "" }

    var prefsStore: PrefsStore? = null

    /**
     * Each assignment also rewrites customTextColor. A color that isLightColor reports as light
     * gives Color.BLACK, and a dark color or null gives null, so a value written to
     * customTextColor directly is lost on the next assignment here.
     */
    var customColor: Int? = null
        set(value) {
            field = value
            // Light custom colors get black text
            customTextColor = if (value != null) {
                if (value.isLightColor()) Color.BLACK else null
            } else {
                null
            }
        }

    /**
     * Null means there is no text color override. The customColor setter is the only writer of
     * this field inside this object.
     */
    var customTextColor: Int? = null

    /**
     * Persistence hooks that read and write long values by key and save and restore a Recycler's
     * state.
     */
    interface PrefsStore {
        fun getStoredLong(key: String): Long

        fun saveRecycler(recycler: Recycler<*>)

        fun restoreRecycler(recycler: Recycler<*>)

        fun getLong(id: String): Long

        fun putLong(id: String, value: Long)
    }

    interface ActivityCallbacks {
        fun onActivityLaunched(info: LaunchInfo, state: Activity)

        fun onActivityEvent(event: String, activity: Activity)

        fun onActivityTopChanged(state: Activity, top: Boolean)

        fun onActivityContextChanged(state: Activity, c: Context, create: Boolean)
    }

    interface FragmentCallbacks {
        fun onFragmentPreCreated(f: Fragment, savedInstanceState: Bundle?)

        fun onFragmentCreated(f: Fragment, savedInstanceState: Bundle?)

        fun onFragmentActivityCreated(f: Fragment, savedInstanceState: Bundle?)

        fun onFragmentPreAttached(f: Fragment)

        fun onFragmentAttached(f: Fragment, context: Context)

        fun onFragmentResumed(f: Fragment)

        fun onFragmentPaused(f: Fragment)

        fun onFragmentStopped(f: Fragment)

        fun onFragmentSaveInstanceState(f: Fragment, outState: Bundle?)

        fun onFragmentDetached(f: Fragment)

        fun onFragmentViewDestroyed(f: Fragment)

        fun onFragmentPreDestroyed(f: Fragment)

        fun onFragmentDestroyed(f: Fragment)

        fun onFragmentStarted(f: Fragment)
    }

    interface ContextModifier {
        fun wrapContext(context: Context, force: Boolean): Context

        fun modifyContext(baseContext: Context): Context

        fun onContextInit(baseContext: Context)
    }

    interface SessionListener {
        fun startSession(activity: Activity, silent: Boolean)
    }

    /** Activity lifecycle callbacks the app registers with its Application. */
    interface LifecycleCallbacks : android.app.Application.ActivityLifecycleCallbacks {
        /**
         * Gets an empty default so that implementers of these callbacks need not override the
         * save-state callback.
         */
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    interface ViewStateSetter {
        fun setViewActivated(view: View, selected: Boolean)
    }
}
