package com.dorderio.app.utilities

import android.app.Activity

/**
 * The app's usage sessions: a session runs from the first resumed screen until the app is left
 * (ActivityLifecycleListener reports the pause only when no other screen of the app took over).
 */
object Session {
    private var startedAt = 0L

    val isRunning: Boolean get() = startedAt != 0L

    fun resume(activity: Activity) {
        if (isRunning) return
        startedAt = System.currentTimeMillis()
        usagePrefs.edit().putLong("prefsKeySessionCount", usagePrefs.getLong("prefsKeySessionCount", 0L) + 1).apply()
        Analytics.track("Session started", mapOf("activity" to activity.javaClass.simpleName))
    }

    fun pause(activity: Activity) {
        if (!isRunning) return
        val seconds = (System.currentTimeMillis() - startedAt) / 1000
        startedAt = 0L
        Analytics.track("Session ended", mapOf("activity" to activity.javaClass.simpleName, "seconds" to seconds))
    }
}

/** The app's screens that are open, oldest first. */
private val openActivities = ArrayList<String>()

fun onAppActivityCreated(activity: Activity) {
    openActivities += activity.javaClass.name
}

fun onAppActivityDestroyed(activity: Activity) {
    openActivities.remove(activity.javaClass.name)
}

/** On every resumed screen: the update check (at most hourly) tells the user of a required update. */
fun checkSupport(activity: Activity) = activity.checkIfNeedsUpdate(null)
