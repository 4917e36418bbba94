package com.dorderio.app

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.core.activity.DrawerEntry
import com.dorderio.menus.R

/**
 * The main screen's drawer items. The first ones share their names with the bottom tabs
 * (BottomTab.drawerItem is DrawerItem.valueOf(name)); [take] is the screen an item opens. The rest
 * (settings, team, support, legal pages) are opened by MainActivity.openDrawerItem.
 */
enum class DrawerItem(
    private val screenName: String,
    override val titleRes: Int,
    val showsUpgradeCarousel: Boolean = false,
    val hasScrollContainer: Boolean = false
) : DrawerEntry {
    PDFS("USER_PDFS", R.string.app_pdf_editor, showsUpgradeCarousel = true, hasScrollContainer = true),
    VIDEOS("USER_PROJECTS", R.string.videos, showsUpgradeCarousel = true, hasScrollContainer = true),
    PROJECTS("USER_PROJECTS", R.string.templates, showsUpgradeCarousel = true, hasScrollContainer = true),
    IMPORT_PDF("IMPORT_PDF", R.string.import_a_pdf, hasScrollContainer = true),
    CONVERT("CONVERT", R.string.convert),
    CREATE("CREATE", R.string.create_new),
    IMAGES("BRAND_KIT_IMAGES", R.string.images),
    SCHEDULE("SCHEDULE", R.string.schedule_post),
    BRAND_ASSETS("BRAND_ASSETS", R.string.brand_kit),
    QUICK_BOOKS("HOME_TOOLS", R.string.quick_books),
    MORE("MORE", R.string.more),
    SETTINGS("HOME_TOOLS", R.string.settings),
    TEAM("HOME_TOOLS", R.string.team),
    REPORT_ISSUE("HOME_TOOLS", R.string.report_an_issue),
    REQUEST_FEATURE("HOME_TOOLS", R.string.request_a_feature),
    RATE("HOME_TOOLS", R.string.rate_the_app),
    HELP_CENTER("HELP_CENTER", R.string.help),
    TERMS("HOME_TOOLS", R.string.terms_of_use),
    PRIVACY("HOME_TOOLS", R.string.privacy_policy);

    /** The screen this item opens (the items MainActivity opens itself name the home tools). */
    val screen: Screen get() = Screen.valueOf(screenName)

    override fun take(): Screen = screen

    /** The test key of the item's menu entry: a tab's item shares the tab's key. */
    val testKey: TestKey? get() = BottomTab.values().firstOrNull { it.name == name }?.testKey

    companion object {
        /** Asks the main screen to show its drawer and tabs again (after a tool changed what they offer). */
        fun refreshEvent() = Event("cmdShowBottomNavigation")
    }
}
