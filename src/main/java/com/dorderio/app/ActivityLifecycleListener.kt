/*
 * Routes every activity lifecycle callback to logging, session tracking and per-activity setup and
 * teardown. Activities whose class name starts with the app's package get app-specific creation,
 * support checks, resume tracking and destruction hooks. The shared pausing flag is set on pause
 * and cleared by each create, start or resume, so a delayed check reports a session pause only
 * when no other activity took over in the meantime.
 */
package com.dorderio.app

import android.app.Activity
import android.os.Bundle
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Session
import com.dorderio.app.utilities.checkSupport
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.onAppActivityCreated
import com.dorderio.app.utilities.onAppActivityDestroyed
import com.dorderio.core.base.Config
import com.dorderio.core.base.runDelayed
import com.onesignal.k4
import java.lang.ref.WeakReference

class ActivityLifecycleListener : Config.LifecycleCallbacks {

    /**
     * True only between a pause and the next create, start or resume; read later by the delayed
     * task armed in onActivityPaused.
     */
    private var pausing = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        pausing = false
        Analytics.log("onActivityCreated: ${activity.activityName}", "#0288D1")

        // The app's own activities get its own setup, all others are handed to OneSignal
        (if (activity.javaClass.name.startsWith("com.dorderio")) ::onAppActivityCreated else k4::a)(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        pausing = false
        Analytics.log("onActivityStarted: ${activity.activityName}", "#0288D1")
    }

    override fun onActivityResumed(activity: Activity) {
        pausing = false
        Session.resume(activity)
        Analytics.log("onActivityResumed: ${activity.activityName}", "#0288D1")

        if (activity.javaClass.name.startsWith("com.dorderio")) {
            // Skips the support check for ForceUpdateActivity, and for LandingActivity while
            // signed in; a signed-out LandingActivity is still checked.
            if ((activity !is LandingActivity || !isSignedIn()) && activity !is ForceUpdateActivity)
                checkSupport(activity)

            Analytics.track("eventOnActivityResumed", "activity" to activity.activityName)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // A pause of the billing proxy activity never arms the delayed Session.pause.
        if (activity.javaClass != ProxyBillingActivity::class.java) {
            pausing = true
            // Weak reference keeps the delayed task from holding the activity; if it is collected
            // first, no pause is reported.
            val activityRef = WeakReference(activity)

            // Only report the pause if no activity was started or resumed within the delay
            runDelayed(500L) {
                if (pausing) activityRef.get()?.let { Session.pause(it) }
            }
        }

        Analytics.log("onActivityPaused: ${activity.activityName}", "#0288D1")
    }

    override fun onActivityStopped(activity: Activity) {
        Analytics.log("onActivityStopped: ${activity.activityName}", "#0288D1")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Analytics.log("onActivityDestroyed: ${activity.activityName}", "#0288D1")

        // Same prefix test as at creation, so only activities that got app setup are torn down.
        if (activity.javaClass.name.startsWith("com.dorderio"))
            onAppActivityDestroyed(activity)
    }
}
