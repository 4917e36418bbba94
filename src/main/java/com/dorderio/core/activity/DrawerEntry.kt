package com.dorderio.core.activity

import com.dorderio.core.base.ScreenType

/**
 * An item of a [DrawerActivity]'s drawer (the app's DrawerItem enum): its name and the screen it
 * opens.
 */
interface DrawerEntry {
    val name: String

    /** The screen this item opens. */
    fun take(): ScreenType
}
