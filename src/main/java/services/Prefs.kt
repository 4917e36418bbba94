package services

import com.dorderio.core.base.resString
import com.dorderio.menus.R

/** The app's fixed settings the screens show. */
object Prefs {
    /** The app's name as the watermark names it. */
    val appName: String get() = resString(R.string.app_name)
}
