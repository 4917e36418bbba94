package com.dorderio.core.activity

import com.dorderio.core.base.ScreenType

/**
 * An item of a [DrawerActivity]'s drawer (the app's DrawerItem enum): its name and the screen it
 * opens.
 */
interface DrawerEntry {
    val name: String

    /** The item's title (a string resource; 0: its name in words). */
    val titleRes: Int get() = 0

    /** The screen this item opens. */
    fun take(): ScreenType
}
