package com.dorderio.app

import androidx.fragment.app.Fragment
import com.dorderio.core.base.ScreenType

/**
 * The app's screens (fragments shown in an activity's container). Each entry creates its
 * fragment; one entry per line.
 */
enum class Screen(private val factory: () -> Fragment) : ScreenType {
    ;

    override fun create(): Fragment = factory()
}
