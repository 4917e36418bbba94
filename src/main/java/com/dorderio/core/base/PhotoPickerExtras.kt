package com.dorderio.core.base

import android.content.SharedPreferences
import androidx.fragment.app.Fragment

@JvmName("longValueOf") fun longValue(prefs: SharedPreferences, key: String): Long = prefs.longValue(key)
@JvmName("themeColorOf") fun themeColor(fragment: Fragment): Int = primaryColor(fragment.requireContext())
