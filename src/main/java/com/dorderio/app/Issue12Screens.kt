package com.dorderio.app

import com.dorderio.core.fragment.ScreenFragment

/**
 * Creates the screen fragment of class [className]: for Screen entries whose first-commit class is
 * still on the pending list (an entry switches to its constructor once the class compiles).
 */
internal fun screenNamed(className: String): ScreenFragment =
    Class.forName(className).getDeclaredConstructor().newInstance() as ScreenFragment
