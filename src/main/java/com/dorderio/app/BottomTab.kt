/*
 * Defines the tabs a bottom navigation bar can show. Each tab has an icon, a test key and a
 * visibility check, and most checks test membership in LaunchScreen.defaultOptions. setup runs
 * those checks, stores the passing tabs in a shared list and rebuilds the bar from that list in
 * declaration order. It then tags each position with a test key and forwards taps. The bar and the
 * list are filled from the same filtered sequence, so a position in one is an index into the
 * other; displayedIndex and the lookups read the list as the last setup call left it, and see it
 * empty before the first.
 */
package com.dorderio.app

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.dorderio.app.utilities.hasBrandKit
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.mainTabBar
import com.dorderio.menus.R

enum class BottomTab(
    val iconId: Int,
    val testKey: TestKey,
    val colorId: Int = 0,
    private val isDisplayed: () -> Boolean = { true }
) {
    // Declaration order here is the order tabs appear in the bar. PDFS, VIDEOS and PROJECTS all
    // carry the same myProjects test key.
    PDFS(R.drawable.ic_picture_as_pdf_24dp, mainTabBar.button.myProjects, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.MEDIA) }),
    VIDEOS(R.drawable.ic_video_library_24dp, mainTabBar.button.myProjects, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.VIDEO_PROJECTS) }),
    PROJECTS(R.drawable.ic_folder_open_24dp, mainTabBar.button.myProjects, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.PROJECTS) }),
    IMPORT_PDF(R.drawable.ic_note_add_24dp, mainTabBar.button.importPdf, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.IMPORT_PDF) }),
    CONVERT(R.drawable.ic_sync_24dp, mainTabBar.button.convert, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.CONVERT) }),
    CREATE(R.drawable.ic_templates_24dp, mainTabBar.button.create),
    IMAGES(R.drawable.ic_images_24dp, mainTabBar.button.images, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.IMAGES) }),
    SCHEDULE(R.drawable.ic_schedule_24dp, mainTabBar.button.schedulePost, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.SCHEDULE) }),
    BRAND_ASSETS(R.drawable.ic_business_center_24dp, mainTabBar.button.brandKit, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.BRAND_ASSETS) }),
    QUICK_BOOKS(R.drawable.ic_access_time_24dp, mainTabBar.button.quickBooks, isDisplayed = { LaunchScreen.defaultOptions.contains(LaunchScreen.QUICK_BOOKS) }),
    MORE(R.drawable.ic_more_horiz_24dp, mainTabBar.button.more);

    // Needs DrawerItem to declare a constant with exactly this name, since Enum.valueOf throws
    // IllegalArgumentException otherwise; setup reads its titleRes for the tab label.
    val drawerItem get() = DrawerItem.valueOf(name)

    // Gives -1 when the tab is hidden or setup has not run. For example, with only MEDIA and
    // IMAGES in defaultOptions, DISPLAYED is PDFS, CREATE, IMAGES, MORE, so IMAGES gives 2.
    val displayedIndex get() = DISPLAYED.indexOf(this)

    // Hands out the check itself without running it, while displayCheck below runs it.
    fun getDisplayCheck() = isDisplayed

    fun displayCheck(): Boolean = isDisplayed()

    companion object {
        // Filled only by setup; the getters below expose this same mutable list rather than a
        // snapshot.
        private val DISPLAYED = mutableListOf<BottomTab>()
        val displayed get() = DISPLAYED

        fun bindTabs(navigation: AHBottomNavigation) {
            // Needs the items already added to navigation, so setup calls it after addItem.
            // BRAND_ASSETS without a brand kit takes the signIn key for guests and the upgrade key
            // otherwise, instead of its own.
            DISPLAYED.forEachIndexed { index, bt ->
                (if (bt == BRAND_ASSETS && !hasBrandKit()) (if (isGuest()) mainTabBar.button.signIn else mainTabBar.button.upgrade) else bt.testKey).set(navigation.c(index))
            }
        }

        // CREATE keeps the default check that always returns true, so the CREATE branch always
        // wins and the values().first fallback is never reached.
        val firstDisplayed get() = CREATE.takeIf { it.getDisplayCheck()() } ?: values().first { it.getDisplayCheck()() }

        /** The tab a reopened app shows. */
        fun defaultTab() = firstDisplayed

        /** The tabs shown, in navigation order (filled by [setup]). */
        val firstDisplayedList: List<BottomTab> get() = DISPLAYED

        /** Shows the displayable tabs in [navigation]; [onSelected] gets a tapped tab's position. */
        fun setup(navigation: AHBottomNavigation, onSelected: (position: Int, wasSelected: Boolean) -> Boolean) {
            // Clearing first keeps a repeated setup from appending duplicate tabs.
            DISPLAYED.clear()
            DISPLAYED += values().filter { it.displayCheck() }
            navigation.removeAllItems()
            DISPLAYED.forEach { navigation.addItem(AHBottomNavigationItem(it.drawerItem.titleRes, it.iconId)) }
            bindTabs(navigation)
            // The position handed to onSelected equals the tab's index in DISPLAYED, so callers
            // can map it back to a tab.
            navigation.setOnTabSelectedListener { position, wasSelected -> onSelected(position, wasSelected) }
        }
    }
}
