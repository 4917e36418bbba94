package helpers

import com.dorderio.core.base.Config

/** A custom colour theme is installed (it then keeps its own colours in dark mode). */
val hasCustomTheme: Boolean get() = Config.customColor != null

/** Whether the page with this number (1-based) was laid out anew in the editor (its layers changed since it was opened). */
val Int.isLayoutChanged: Boolean get() = this in com.dorderio.app.activity.main.DesignEditorActivity.pagesWithChangedLayout
