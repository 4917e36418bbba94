package com.dorderio.app

import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isVideoFlavor

/**
 * The screens the main screen can offer as bottom tabs (BottomTab shows a tab only when its launch
 * screen is among [defaultOptions]; CREATE and MORE are always shown).
 */
enum class LaunchScreen {
    MEDIA,
    VIDEO_PROJECTS,
    PROJECTS,
    IMPORT_PDF,
    CONVERT,
    IMAGES,
    SCHEDULE,
    BRAND_ASSETS,
    QUICK_BOOKS;

    companion object {
        /** The tabs of this build: the PDF editor's, the video editor's, or the design app's. */
        val defaultOptions: Set<LaunchScreen>
            get() = when {
                isPdfFlavor() -> setOf(MEDIA, IMPORT_PDF, CONVERT)
                isVideoFlavor() -> setOf(VIDEO_PROJECTS, IMAGES)
                else -> setOf(PROJECTS, SCHEDULE, BRAND_ASSETS)
            }
    }
}
