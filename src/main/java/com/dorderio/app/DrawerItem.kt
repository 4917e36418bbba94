package com.dorderio.app

import com.dorderio.app.model.Event
import com.dorderio.menus.R

/**
 * The main screen's drawer items. The first ones share their names with the bottom tabs
 * (BottomTab.drawerItem is DrawerItem.valueOf(name)); [take] is the screen an item opens. The rest
 * (settings, team, support, legal pages) are opened by MainActivity.openDrawerItem.
 */
enum class DrawerItem(
    val screen: Screen,
    val titleRes: Int,
    val showsUpgradeCarousel: Boolean = false,
    val hasScrollContainer: Boolean = false
) {
    PDFS(Screen.USER_PDFS, R.string.app_pdf_editor, showsUpgradeCarousel = true, hasScrollContainer = true),
    VIDEOS(Screen.USER_PROJECTS, R.string.videos, showsUpgradeCarousel = true, hasScrollContainer = true),
    PROJECTS(Screen.USER_PROJECTS, R.string.templates, showsUpgradeCarousel = true, hasScrollContainer = true),
    IMPORT_PDF(Screen.IMPORT_PDF, R.string.import_a_pdf, hasScrollContainer = true),
    CONVERT(Screen.CONVERT, R.string.convert_to_s),
    CREATE(Screen.CREATE, R.string.create_new),
    IMAGES(Screen.BRAND_KIT_IMAGES, R.string.images),
    SCHEDULE(Screen.SCHEDULE, R.string.schedule_post),
    BRAND_ASSETS(Screen.BRAND_ASSETS, R.string.brand_kit),
    QUICK_BOOKS(Screen.HOME_TOOLS, R.string.more),
    MORE(Screen.MORE, R.string.more),
    SETTINGS(Screen.MORE, R.string.settings),
    TEAM(Screen.MORE, R.string.team),
    REPORT_ISSUE(Screen.MORE, R.string.report_an_issue),
    REQUEST_FEATURE(Screen.MORE, R.string.request_a_feature),
    RATE(Screen.MORE, R.string.help),
    HELP_CENTER(Screen.HELP_CENTER, R.string.help),
    TERMS(Screen.MORE, R.string.help),
    PRIVACY(Screen.MORE, R.string.help);

    /** The screen this item opens (the items MainActivity opens itself name the MORE screen). */
    fun take(): Screen = screen

    companion object {
        /** Asks the main screen to show its drawer and tabs again (after a tool changed what they offer). */
        fun refreshEvent() = Event("cmdShowBottomNavigation")
    }
}
