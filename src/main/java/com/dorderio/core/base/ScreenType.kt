package com.dorderio.core.base

import androidx.fragment.app.Fragment

/**
 * A kind of screen the app can show (the app's Screen and DialogScreen enums): it has a name and
 * creates its fragment.
 */
interface ScreenType {
    val name: String

    /** A new fragment of this screen. */
    fun create(): Fragment
}
