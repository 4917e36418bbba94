package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.Logger

/** Breadcrumbs for problem reports: logged and kept by the local analytics recorder. */
object Reporter {
    @JvmStatic
    fun log(message: String, detail: String = "") {
        Logger.info(message + detail)
        Analytics.log(message + detail, null)
    }
}
