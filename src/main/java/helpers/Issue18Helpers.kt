package helpers

import com.dorderio.core.base.Config

/** A custom colour theme is installed (it then keeps its own colours in dark mode). */
val hasCustomTheme: Boolean get() = Config.customColor != null
