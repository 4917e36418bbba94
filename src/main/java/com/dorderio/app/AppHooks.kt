package com.dorderio.app

import android.app.Application
import com.dorderio.core.base.Config
import com.dorderio.core.base.prefs
import com.dorderio.core.base.recycler.Recycler

/** Config's hooks as the app installs them (Dorderio.onCreate calls [install]). */
object AppHooks {
    @JvmStatic
    fun install(app: Application) {
        Config.prefsStore = PrefsStoreHook
    }

    /** Config's persistence hook: longs in the default preferences. */
    private object PrefsStoreHook : Config.PrefsStore {
        override fun getStoredLong(key: String): Long = prefs().getLong(key, 0L)
        override fun saveRecycler(recycler: Recycler<*>) {}
        override fun restoreRecycler(recycler: Recycler<*>) {}
        override fun getLong(id: String): Long = prefs().getLong(id, 0L)
        override fun putLong(id: String, value: Long) = prefs().edit().putLong(id, value).apply()
    }
}
