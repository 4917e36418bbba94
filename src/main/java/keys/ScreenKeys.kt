package keys

import com.dorderio.core.base.ScreenType

/** Cache keys of screens: a screen's lists are cached under its key (plus the user's). */
object ScreenKeys {
    fun forScreen(screen: ScreenType): String = screen.name
    fun from(screen: ScreenType): String = forScreen(screen)
}
