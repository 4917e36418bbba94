/*
 * Hosts the app's main screen: a navigation drawer and bottom navigation tabs whose selection
 * picks the fragment shown in the container, a floating add button (FAB), a profile header in the
 * drawer, and a search menu in the toolbar. Launch intent extras and event-bus commands decide
 * what it shows. onCreate and onNewIntent read extras such as a format to open, a redirect target
 * or a drawer position. showDrawerFragment copies the remaining one-shot extras into the chosen
 * fragment's arguments and removes them from the intent. The fields fabWanted, pendingCreateFlow
 * and showStartupFlow are shared between these handlers, and updateUpgradeCarousel runs again
 * after each tab change, back-stack change and drawer toggle.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.applyPendingLanguage
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.hasCompletedSetup
import com.dorderio.app.utilities.hasDesignProjects
import com.dorderio.app.utilities.hasNotifications
import com.dorderio.app.utilities.hasPaidPlan
import com.dorderio.app.utilities.hasSchedulerAccess
import com.dorderio.app.utilities.hasSchedulerSubscription
import com.dorderio.app.utilities.hasSubscription
import com.dorderio.app.utilities.hasValidSession
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.app.utilities.isDebugBuild
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isMainApp
import com.dorderio.app.utilities.isNewInstall
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfUnlimited
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isScheduleUnlocked
import com.dorderio.app.utilities.isUnlimited
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isWhiteLabel
import com.dorderio.app.utilities.learnMoreUrl
import com.dorderio.app.utilities.loadAppLogo
import com.dorderio.app.utilities.loadFormats
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.openFeatureRequests
import com.dorderio.app.utilities.openHelpCenter
import com.dorderio.app.utilities.promptSignIn
import com.dorderio.app.utilities.showCompanyInfo
import com.dorderio.app.utilities.showUnlockPrompt
import com.dorderio.app.utilities.withConfig
import com.dorderio.app.utilities.syncAccount
import com.dorderio.app.utilities.test.mainNavigationHeader
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.usesCredits
import com.dorderio.app.widget.BadgeView
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.base.delayed
import com.dorderio.core.base.isClearingBackStack
import com.dorderio.core.base.onUiThread
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Ambiance
import com.dorderio.core.util.AmbientCircleTransformation
import com.dorderio.core.util.Search
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.isSimilarColor
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.loadUrl
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.picasso
import com.dorderio.core.util.setupCheatSheet
import com.dorderio.core.util.showCheatSheet
import com.dorderio.core.util.toAnalyticsName
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.menus.R
import com.dorderio.core.activity.DrawerEntry as FormatConfig
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.accentContrastColor
import com.dorderio.core.base.attributeColor
import com.dorderio.core.base.isFlagSet as booleanPref
import com.dorderio.core.base.colorOf
import core.customPrimaryColor
import com.dorderio.core.base.prefs as defaultPrefs
import com.dorderio.core.base.dimenPx as dimen
import com.dorderio.core.base.getInt as intPref
import com.dorderio.core.base.pluralString as quantityString
import com.dorderio.core.base.removePref
import com.dorderio.core.base.resString as string
import com.dorderio.core.base.getString as stringPref
import com.dorderio.core.base.backgroundColor as windowBackgroundColor
import com.dorderio.core.util.withArgs as putArguments
import kotlinx.android.synthetic.main.activity_main.*
import com.dorderio.core.util.logException
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textResource
import config.ApiEndpoint
import com.dorderio.app.utilities.Analytics
import config.AppStrings
import com.dorderio.core.base.applyBottomInset
import com.dorderio.core.util.withAlpha
import util.AvatarMask
import com.dorderio.core.util.args as argumentsOf
import com.dorderio.core.util.openUrl as openLink
import com.dorderio.core.util.putItem as setArgItem

/**
 * Serves as both the drawer activity and the Search handler; where both supertypes supply a
 * member, the overrides below pick the Search one explicitly with super<Search>.
 */
class MainActivity : Hilt_MainActivity(), Search {

    // Passed on as argCreateFlow to the next fragment that gets shown
    private var pendingCreateFlow = false
    // Whether the shown screen asked for the FAB (cmdShowFab) rather than none (cmdHideFab)
    private var fabWanted = false
    /**
     * Starts true and is cleared in onCreate on a restore or when the flavor and setup checks rule
     * the startup steps out. While it stays true, onCreate runs those steps, and a credit-change
     * event carrying true sends the user to account setup.
     */
    private var showStartupFlow = true

    /**
     * Members required by the Search interface; this class only stores them.
     */
    override var placeholder: MenuItem? = null

    override var searchAction: MenuItem? = null

    override var searchView: SearchView? = null

    /**
     * Holds the current query; onSaveInstanceState stores it under "search_text".
     */
    override var searchText = ""

    /**
     * Chooses the starting tab, checked in order. The video flavor starts on VIDEOS. An intent
     * carrying media for a video project starts on PROJECTS. The PDF flavor without a format to
     * open starts on PDFS once the usage prefs record a created book, and on IMPORT_PDF before
     * that. Every other case starts on CREATE. Example: PDF flavor, fresh install, no extras, so
     * the result is IMPORT_PDF.
     */
    override val defaultDrawerItem: FormatConfig
    get() =
        if (isVideoFlavor())
            DrawerItem.VIDEOS
        else if (intent.hasExtra("argAddUriToVideoProject"))
            DrawerItem.PROJECTS
        else if (isPdfFlavor() && !intent.hasExtra("argFormatToOpen"))
            if (booleanPref(usagePrefs(), "prefsKeyHasCreatedABook"))
                DrawerItem.PDFS
            else
                DrawerItem.IMPORT_PDF
        else
            DrawerItem.CREATE

    override val drawerOpenDescriptionRes get() = R.string.drawer_toggle_test_key

    override val drawerCloseDescriptionRes get() = R.string.drawer_toggle_test_key

    override val layoutRes get() = R.layout.activity_main

    /**
     * True only when the launch intent asks for neither a format nor a video-project media add,
     * and the usage prefs do not flag a new user.
     */
    override val isDefaultStart: Boolean
    get() = !intent.hasExtra("argFormatToOpen") && !intent.hasExtra("argAddUriToVideoProject") &&
            !booleanPref(usagePrefs(), "prefsKeyNew")

    /**
     * The root screen is the state with an empty fragment back stack.
     */
    override val isAtRootScreen: Boolean
    get() = supportFragmentManager.backStackEntryCount == 0

    override val showProfileMenu: Boolean
    get() = !isVideoFlavor()

    /**
     * showProfileMenu is false only in the video flavor, so search can be enabled only there, and
     * only if the Search default also allows it.
     */
    override val isSearchEnabled: Boolean
    get() = !showProfileMenu && super<Search>.isSearchEnabled

    /**
     * Notifications take precedence: when they are on, the menu with search, notifications and
     * profile is used even in the video flavor. Otherwise the profile entry follows
     * showProfileMenu.
     */
    override val searchMenuRes
    get() =
        if (hasNotifications())
            R.menu.search_and_notifications_and_profile
        else if (showProfileMenu)
            R.menu.search_and_profile
        else
            R.menu.search

    override val searchOptions
    get() = super<Search>.searchOptions

    // The toolbar's menu is the search menu above.
    override val menuRes get() = searchMenuRes

    /**
     * Counts the bottom navigation's height only while it is visible and not scrolled away.
     * Example: shown gives the bottom_navigation_height dimension in pixels; hidden or gone gives
     * 0.
     */
    override val bottomInset: Int
        get() {
            var bottom = 0
            if (bottomNavigation?.visibility == View.VISIBLE && !bottomNavigation.isHidden)
                bottom += dimen(R.dimen.bottom_navigation_height)
            return bottom
        }

    /**
     * Bus handler for dialog requests; the parameter type selects which posted objects reach it,
     * which separates it from the Event handler below.
     */
    fun onEventMainThread(dialog: DialogScreen) = showDialog(dialog)

    /**
     * Returns true once it has dealt with the item here by opening an activity, a prompt or a
     * pushed screen. It returns false for any item not listed, and for listed items it lets
     * through.
     */
    override fun openDrawerItem(item: FormatConfig, at: Point?): Boolean {
        // A locked schedule is unlocked through UnlockSchedulerActivity with request 6003, and an
        // OK result selects SCHEDULE in onActivityResult. The exception is a pro user whose cached
        // scheduled posts are unknown (null) or non-empty: that case returns false without the
        // unlock screen. Example: pro user with an empty cached list sees the unlock screen. An
        // unlocked schedule falls through to false.
        if (item == DrawerItem.SCHEDULE) {
            if (!isScheduleUnlocked()) {
                if (isProUser()) {
                    val scheduledPosts = Cache.scheduledPosts
                    if (scheduledPosts == null || scheduledPosts.isNotEmpty())
                        return false
                }
                startActivityForResult<UnlockSchedulerActivity>(6003)
                return true
            }
        } else if (item == DrawerItem.BRAND_ASSETS) {
            // Brand assets need an account and a pro plan. Guests are asked to sign in, and
            // signed-in non-pro users see the unlock prompt. Pro users fall through to false.
            if (isGuest()) {
                promptSignIn(null)
                return true
            } else if (!isProUser()) {
                showUnlockPrompt("Unlock brand kit")
                return true
            }
        } else if (item == DrawerItem.SETTINGS) {
            startActivity<SettingsActivity>()
            return true
        } else if (item == DrawerItem.TEAM) {
            startActivity<TeamActivity>()
            return true
        } else if (item == DrawerItem.REPORT_ISSUE) {
            contactSupport()
            return true
        } else if (item == DrawerItem.REQUEST_FEATURE) {
            // White-label and video builds send feature requests through the support contact with
            // the FEATURE_REQUEST topic instead of the feature request page.
            if (isWhiteLabel() || isVideoFlavor())
                contactSupport(Support.FEATURE_REQUEST)
            else
                openFeatureRequests(this)
            return true
        } else if (item == DrawerItem.RATE) {
            showDialog(DialogScreen.RATE_APP)
            return true
        } else if (item == DrawerItem.HELP_CENTER) {
            openHelpCenter(this)
            return true
        } else if (item == DrawerItem.TERMS) {
            startActivity<WebContainerActivity>("text" to AppStrings.termsText())
            return true
        } else if (item == DrawerItem.PRIVACY) {
            startActivity<WebContainerActivity>("text" to AppStrings.privacyText())
            return true
        } else if (item == DrawerItem.IMPORT_PDF) {
            // IMPORT_PDF, CONVERT and IMAGES are handled here only when their tab is not displayed
            // in the bottom navigation. In that case the screen is pushed into the container with
            // a right transition. When their tab is displayed, they fall through to false.
            if (!BottomTab.IMPORT_PDF.displayCheck()) {
                // With no tab chosen yet, a tab is selected first so the pushed screen sits above
                // it.
                if (drawerItem == null)
                    setDrawerItem(DrawerItem.PROJECTS)
                // Skips showing the screen again when the current fragment already is that screen.
                if (currentFragment?.screen != item.take())
                    showScreen(item.take(), R.id.container, Transition.RIGHT, true)
                return true
            }
        } else if (item == DrawerItem.CONVERT) {
            if (!BottomTab.CONVERT.displayCheck()) {
                if (drawerItem == null)
                    setDrawerItem(DrawerItem.PROJECTS)
                if (currentFragment?.screen != item.take())
                    showScreen(item.take(), R.id.container, Transition.RIGHT, true)
                return true
            }
        } else if (item == DrawerItem.IMAGES) {
            if (!BottomTab.IMAGES.displayCheck()) {
                if (drawerItem == null)
                    // IMAGES falls back to the first displayed tab instead of PROJECTS.
                    setDrawerItem(BottomTab.firstDisplayed.drawerItem)
                if (currentFragment?.screen != item.take())
                    showScreen(item.take(), R.id.container, Transition.RIGHT, true)
                return true
            }
        }

        return false
    }

    /**
     * Lays the views out for the system bar insets. The bottom navigation and FAB account for the
     * navigation bar, the drawer footer gets the bottom inset, and the status bar background and
     * the container are adjusted below.
     */
    override fun onApplyWindowInsets(leftInset: Int, statusBarInset: Int, rightInset: Int, navigationBarInset: Int) {
        bottomNavigation.navigationBarHeight = navigationBarInset
        // A nonzero navigation bar inset turns translucent navigation on. The bottom navigation is
        // refreshed only when that state actually changes.
        val translucent = navigationBarInset > 0
        if (translucent != bottomNavigation.isTranslucentNavigationEnabled()) {
            bottomNavigation.setTranslucentNavigationEnabled(translucent)
            bottomNavigation.refresh()
            bottomNavigation.setBehaviorTranslationEnabled(bottomNavigation.isBehaviorTranslationEnabled())
        }
        // Attaches the FAB again with the real inset; setupBottomNavigation first attached it with
        // 0.
        bottomNavigation.attachFab(bAddMain, navigationBarInset)
        applyBottomInset(llDrawerFooter, navigationBarInset)

        // The status bar background is sized to the status bar inset and shifted up by the same
        // amount. Example: an inset of 63 px gives height 63 and translationY -63. Layout is
        // requested only when the height changed.
        find<View>(R.id.vStatusBarBackground).run {
            if (layoutParams.height != statusBarInset) {
                layoutParams.height = statusBarInset
                translationY = -statusBarInset.toFloat()
                requestLayout()
            }
        }

        find<View>(R.id.container).run {
            val lp = layoutParams as ViewGroup.MarginLayoutParams

            // The container's bottom margin becomes the negated navigation bar inset, so its
            // content extends beneath the bar. Example: an inset of 48 gives margin -48. Layout is
            // requested only on change.
            if (lp.bottomMargin != -navigationBarInset) {
                lp.bottomMargin = -navigationBarInset
                requestLayout()
            }
        }
    }

    /**
     * TEAM is shown to users outside a company or to company admins, but not in the video flavor.
     * HELP_CENTER is shown only when a help center URL is configured.
     */
    override fun updateDrawerMenu() {
        super.updateDrawerMenu()
        findMenuItem(DrawerItem.TEAM)?.isVisible = (!isCompanyMember() || isCompanyAdmin()) && !isVideoFlavor()
        findMenuItem(DrawerItem.HELP_CENTER)?.isVisible = AppStrings.helpCenterUrl() != null
    }

    /**
     * Brings the bottom navigation in line with the chosen drawer item, empties the back stack,
     * hands one-shot launch extras to the new fragment and shows it.
     */
    override fun showDrawerFragment(fragment: ScreenFragment, origin: Point?) {
        // The new screen asks for the FAB itself when it shows.
        fabWanted = false
        // Maps the drawer item to its tab. PROJECTS is shown under the PDFS tab in the PDF flavor,
        // and PDFS under PROJECTS outside it when design projects exist. Otherwise the tab has the
        // same name, so drawerItem must be non-null and named like a BottomTab, or the line
        // throws.
        val tab = if (drawerItem == DrawerItem.PROJECTS && isPdfFlavor())
            BottomTab.PDFS
        else if (drawerItem == DrawerItem.PDFS && !isPdfFlavor() && hasDesignProjects())
            BottomTab.PROJECTS
        else
            BottomTab.valueOf(drawerItem!!.name)

        val index = tab.displayedIndex
        // Moves the tab highlight only when it differs from the tab already current.
        if (index != bottomNavigation.currentItem)
            bottomNavigation.setCurrentItem(index, false)

        // The flag is raised only while the back stack is cleared, so code that checks it can tell
        // this clearing from user navigation. It must be lowered right after.
        isClearingBackStack = true
        clearBackStack(supportFragmentManager, null)
        isClearingBackStack = false

        val screen = fragment.screen

        // The media extras are copied into the projects fragment's arguments and removed from the
        // intent. A later return to this tab therefore does not add the same media again.
        if (screen == Screen.USER_PROJECTS) {
            if (intent.hasExtra("argAddUriToVideoProject")) {
                val uri = intent.getStringExtra("argAddUriToVideoProject")
                val ext = intent.getStringExtra("argExtension")
                val fromImage = intent.getBooleanExtra("argFromImage", false)
                val fromGif = intent.getBooleanExtra("argFromGif", false)
                val asSticker = intent.getBooleanExtra("argAsSticker", false)

                putArguments(fragment,
                    "argAddUriToVideoProject" to uri,
                    "argExtension" to ext,
                    "argFromImage" to fromImage,
                    "argFromGif" to fromGif,
                    "argAsSticker" to asSticker
                )

                intent.removeExtra("argAddUriToVideoProject")
                intent.removeExtra("argExtension")
                intent.removeExtra("argFromImage")
                intent.removeExtra("argFromGif")
                intent.removeExtra("argAsSticker")
            }
        } else if (screen == Screen.CREATE || screen == Screen.MORE) {
            // An explicit first_page wins over a format to open, and a pending create flow then
            // forces first_page to 1. The format extra is removed here, while first_page stays on
            // the intent.
            if (intent.hasExtra("first_page"))
                argumentsOf(fragment).putInt("first_page", intent.getIntExtra("first_page", 1))
            else if (intent.hasExtra("argFormatToOpen"))
                argumentsOf(fragment).putString("argFormatToOpen", intent.getStringExtra("argFormatToOpen"))

            if (pendingCreateFlow)
                argumentsOf(fragment).putInt("first_page", 1)

            intent.removeExtra("argFormatToOpen")
        } else if (screen == Screen.CONVERT && intent.hasExtra("argAction")) {
            setArgItem(fragment, intent.getStringExtra("item"))
            argumentsOf(fragment).putString("argAction", intent.getStringExtra("argAction"))

            intent.removeExtra("argAction")
        }

        // pendingCreateFlow is consumed by the first fragment shown after it was set, whichever
        // screen that is.
        if (pendingCreateFlow) {
            argumentsOf(fragment).putBoolean("argCreateFlow", true)
            pendingCreateFlow = false
        }

        showFragment(fragment, R.id.container, Transition.FADE, false)
        // The shown tab decides the carousel area, whichever way it was picked.
        updateUpgradeCarousel()
    }

    /**
     * Colors the drawer header and loads the profile picture into it, choosing header colors that
     * stay readable.
     */
    fun showAvatar() {
        // The base header color is the theme's colorDrawerHeader attribute, falling back to the
        // drawerHeader color resource.
        var headerColor = attributeColor(this, R.attr.colorDrawerHeader, colorOf(this, R.color.drawerHeader))

        // When a custom primary color exists and the header color is too close to the window
        // background, the header takes the custom color with the original header's alpha byte.
        // Example: header 0x80FFFFFF gives the alpha value 0x80, which is passed to withAlpha.
        customPrimaryColor(this)?.let { profileHeaderColor ->
            if (isSimilarColor(headerColor, windowBackgroundColor(this))) {
                headerColor = withAlpha(profileHeaderColor.toInt(), headerColor shr 24 and 0xff)
                headerView.find<View>(R.id.vgDrawerHeaderBackground).backgroundColor = headerColor
            }
        }

        // Trimmed, so a whitespace-only stored URL counts as no picture.
        val avatarUrl = stringPref(defaultPrefs(), "profile_picture").trim()

        // Local helper whose defaults are the computed header color with white text for the name
        // and e-mail.
        fun setHeaderColors(backgroundColor: Int = headerColor, textColor: Int = Color.WHITE) {
            headerView.find<View>(R.id.vgDrawerHeaderBackground).backgroundColor = backgroundColor
            headerView.find<TextView>(R.id.tvName).setTextColor(textColor)
            headerView.find<TextView>(R.id.tvEmail).setTextColor(textColor)
        }

        // Without a picture, the bundled default image is masked into the avatar view.
        if (avatarUrl.isEmpty()) {
            setHeaderColors()

            loadResource(R.drawable.profile_bike)
                .transform(AvatarMask("avatar_default"))
                .into(headerView.find<ImageView>(R.id.ivUser))
        } else {
            // Drops Picasso's cached copy of this URL so a picture replaced at the same address is
            // fetched again.
            picasso().invalidate(avatarUrl)

            loadUrl(avatarUrl)
                .transform(
                    if (isMainApp() && !isWhiteLabel()) {
                        AmbientCircleTransformation("avatar_ambient_$avatarUrl", headerColor, Ambiance.DARK_VIBRANT) { color ->
                            setHeaderColors(
                                color,
                                if (isSimilarColor(color, accentColor(this))) accentContrastColor(this) else Color.WHITE
                            )
                        }
                    } else {
                        setHeaderColors()
                        AvatarMask("avatar_$avatarUrl")
                    }
                )
                .fit()
                .centerCrop()
                .into(headerView.find<ImageView>(R.id.ivUser))
        }
    }

    /**
     * Fills in the name and e-mail from the default prefs; guests see the sign-in label and no
     * e-mail. Any exception is caught, logged and returned instead of thrown, with null meaning
     * success. onStart treats a non-null result as a broken profile and logs out silently.
     */
    fun updateProfile(): Throwable? {
        var error: Throwable? = null

        try {
            headerView.find<TextView>(R.id.tvName).text = if (isGuest())
                string(R.string.sign_in)
            else
                stringPref(defaultPrefs(), "username")
            val tvEmail = headerView.find<TextView>(R.id.tvEmail)
            val email: CharSequence = if (isGuest())
                ""
            else
                stringPref(defaultPrefs(), "user_email")
            tvEmail.text = email
            // Hides the e-mail line when it is empty so no blank row remains.
            tvEmail.visibility = if (email.isEmpty()) View.GONE else View.VISIBLE
        } catch (t: Throwable) {
            error = t
            logException(6, t)
        }

        return error
    }

    /**
     * Restores the bottom navigation only when it is hidden. Errors are logged instead of
     * propagated, so callers such as back-stack changes, the drawer closing and bus events are not
     * interrupted.
     */
    fun showBottomNavigation() {
        try {
            if (bottomNavigation.isHidden)
                bottomNavigation.restoreBottomNavigation(true)
        } catch (e: Throwable) {
            logException(5, e)
        }
    }

    /**
     * Decides whether the scroll container above the content is shown, how tall it is, and whether
     * it holds the upgrade carousel fragment.
     */
    fun updateUpgradeCarousel() {
        val item = drawerItem as? DrawerItem
        // The carousel is due only at the root of a tab that supports it (empty back stack), and
        // only for users without a paid plan.
        val showWithTabs = item != null && item.showsUpgradeCarousel &&
                supportFragmentManager.backStackEntryCount == 0 && !hasPaidPlan()
        var topMargin = 0

        // The container is shown for tabs with a scroll container, except carousel tabs whose
        // carousel is not due. Its height depends on the tab: IMPORT_PDF uses the import height,
        // PROJECTS, PDFS and VIDEOS the carousel height, and any other tab the profile height.
        if (item != null && item.hasScrollContainer && (showWithTabs || !item.showsUpgradeCarousel)) {
            scrollContainer.layoutParams.height = dimen(
                when (drawerItem) {
                    DrawerItem.IMPORT_PDF -> R.dimen.import_container_scrollable_height
                    DrawerItem.PROJECTS, DrawerItem.PDFS, DrawerItem.VIDEOS -> R.dimen.upgrade_carousel_height
                    else -> R.dimen.profile_container_height
                }
            )
            // The slide runs only when the container goes from GONE to visible, so repeated calls
            // do not replay it.
            val animate = scrollContainer.visibility == View.GONE

            scrollContainer.visibility = View.VISIBLE
            val lp = coordinatorLayout!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams

            // Without the carousel, the first coordinator child's top margin becomes the
            // container's top, less the toolbar height when the top is positive, less the
            // container height. Example: top 200, toolbar 56 and height 300 give -156. With the
            // carousel the margin stays 0.
            if (!showWithTabs) {
                topMargin = scrollContainer.top - (if (scrollContainer.top > 0) ToolbarActivity.toolbarHeight else 0) -
                        scrollContainer.layoutParams.height
            }

            if (lp.topMargin != topMargin) {
                lp.topMargin = topMargin
                coordinatorLayout!!.requestLayout()
            }
            if (animate)
                slideToDrawer(true)
        } else if (scrollContainer.visibility == View.VISIBLE) {
            scrollContainer.visibility = View.GONE
            (coordinatorLayout!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            coordinatorLayout!!.requestLayout()
            slideToDrawer(false)
        }

        // The carousel fragment is removed whenever it is not due. It is added to scrollContainer
        // only when no fragment with the tag UPGRADE_CAROUSEL_0 exists yet, so repeated calls do
        // not stack copies.
        if (!showWithTabs)
            removeScreen(Screen.UPGRADE_CAROUSEL)
        else if (supportFragmentManager.findFragmentByTag(Screen.UPGRADE_CAROUSEL.name + "_0") == null)
            showScreen(Screen.UPGRADE_CAROUSEL, R.id.scrollContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers every screen and drawer item with the core Config ahead of super.onCreate.
        // onNewIntent indexes CREATE_DRAWER_ITEMS by position.
        Config.CREATE_SCREENS = Screen.values().toList().toTypedArray()
        Config.CREATE_DRAWER_ITEMS = DrawerItem.values().toList().toTypedArray()

        // Search state is restored from the saved bundle before the base activity is created.
        onCreateSearch(savedInstanceState)

        super.onCreate(savedInstanceState)

        // The server's configuration (the tools it offers, the pickers' stock provider, the remote configuration) is fetched once a session.
        if (Dorderio.config == null) withConfig {}

        // The extra is removed once used, because the same intent is kept when the activity is
        // recreated.
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")
            Config.sessionListener?.startSession(this, false)
        }

        // A restored activity skips the startup steps. The design flavor with an existing install
        // or completed setup keeps them only in the main, non-white-label app. Every other case
        // drops them: the PDF or video flavor, or a new install without setup. In those cases any
        // pending language is applied instead, and a new user from the intent syncs the account
        // and then opens account setup.
        if (savedInstanceState != null) {
            showStartupFlow = false
        } else if (!isPdfFlavor() && !isVideoFlavor() && (!isNewInstall() || hasCompletedSetup())) {
            if (!isMainApp() || isWhiteLabel())
                showStartupFlow = false
        } else {
            showStartupFlow = false
            val newUser = intent.getBooleanExtra("prefsKeyNew", false)

            // With a pending language, account setup waits until the language has been applied.
            if (stringPref(usagePrefs(), "prefsKeyPendingLanguageCode").isNotEmpty()) {
                applyPendingLanguage {
                    if (newUser)
                        syncAccount(this) { startActivity<AccountSetupActivity>() }
                }
            } else if (newUser) {
                intent.removeExtra("prefsKeyNew")
                syncAccount(this) { startActivity<AccountSetupActivity>() }
            }
        }

        // Only the first matching startup step runs. A new-user flag opens account setup; a stored
        // setup dialog name opens that dialog, and valueOf throws on an unknown name; an incentive
        // extra is offered.
        if (showStartupFlow) {
            if (booleanPref(usagePrefs(), "prefsKeyNew")) {
                startActivity<AccountSetupActivity>()
            } else if (usagePrefs().contains("prefsKeySetupDialogOnStart")) {
                showDialog(DialogScreen.valueOf(stringPref(usagePrefs(), "prefsKeySetupDialogOnStart")))
            } else if (intent.hasExtra("argIncentive")) {
                Incentive.valueOf(intent.getStringExtra("argIncentive")!!).offer(this)
            }
        }

        // Redirects are handled after the startup steps on each creation.
        openRedirectTarget()

        // A video project made from shared or picked media opens in the editor.
        intent.getStringExtra("argVideoProjectId")?.let { id ->
            intent.removeExtra("argVideoProjectId")
            startActivity(Intent(this, DesignEditorActivity::class.java).putExtra("argProjectId", id))
        }
    }

    /**
     * Dispatches bus commands by event.command; commands not listed are ignored.
     */
    fun onEventMainThread(event: Event) {
        // Opens the import or convert screen as a create flow. When its tab is displayed, that tab
        // is selected from the FAB's center, and pendingCreateFlow is set if the activity is
        // active so showDrawerFragment passes argCreateFlow. Otherwise a new fragment with
        // argCreateFlow is pushed directly. Example: a FAB at x 900 with width 112 gives x 956.
        fun createOptions(fromConvert: Boolean = false) {
            val item = if (fromConvert) DrawerItem.CONVERT else DrawerItem.IMPORT_PDF
            val tab = if (fromConvert) BottomTab.CONVERT else BottomTab.IMPORT_PDF

            if (tab.displayCheck()) {
                pendingCreateFlow = isActive
                val x = bAddMain.x + bAddMain.width / 2f
                val y = bAddMain.y + bAddMain.height / 2f

                setDrawerItem(item, Point(x.toInt(), y.toInt()))
            } else {
                val fragment = item.take().create()
                putArguments(fragment, "argCreateFlow" to true)
                showFragment(fragment, R.id.container, Transition.RIGHT, true)
            }
        }

        when (event.command) {
            "cmdHideFab" -> {
                fabWanted = false
                bAddMain.hide()
            }
            "cmdNotifyCreditChanged" -> {
                // A credit change carrying true, while the startup steps are still pending,
                // fetches user details and then opens account setup. Credits are refreshed in
                // every case.
                if (showStartupFlow && event.data == true) {
                    fetchUserDetails { _, _ ->
                        startActivity<AccountSetupActivity>()
                    }
                }
                updateCredits()
            }
            "cmdNotifyProfileChanged" -> {
                updateProfile()
                // The avatar is reloaded only when the event data is true, since showAvatar
                // invalidates and refetches the picture.
                if (event.data == true)
                    showAvatar()
            }
            "cmdNotifyProUnlocked" -> updateUpgradeCarousel()
            "cmdCloseMainActivity" -> finish()
            "cmdShowFab" -> {
                // The FAB's content description changes only when the event brings text.
                if (event.text != null)
                    bAddMain.contentDescription = event.text

                fabWanted = true
                bAddMain.show()
            }
            "cmdHideBottomNavigation" -> {
                try {
                    if (!bottomNavigation.isHidden)
                        // Hiding waits until the bottom navigation is laid out; failures are
                        // logged.
                        onLaidOut(bottomNavigation) { it.hideBottomNavigation() }
                } catch (e: Throwable) {
                    logException(5, e)
                }
            }
            "cmdShowConvertScreen" -> createOptions(fromConvert = true)
            "cmdNewNotifications" -> if (hasNotifications()) invalidateOptionsMenu()
            "cmdShowPdfImportOptions" -> createOptions()
            "cmdShowBottomNavigation" -> showBottomNavigation()
            // An offered incentive shows what earns it: the e-mail validation, else the account setup.
            "cmdOfferIncentive" -> if (event.data == Incentive.VALIDATE) showDialog(DialogScreen.SETUP_EMAIL_VALIDATION)
                else startActivity<AccountSetupActivity>()
            // The feature banners' actions: editing a PDF starts as the PDF tool does (its import options),
            // background removal picks the photo, the team is invited from the team screen, and the AI and
            // animation tools are tried on a new design (the create screen).
            "cmdStartPdfEdit" -> { de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event); createOptions() }
            "cmdStartBackgroundRemoval" -> startActivity(Intent(this, com.dorderio.app.fragments.photoPickerActivity)
                .putExtra("argMediaPickingFlow", "REMOVE_BACKGROUND").putExtra("argShowHint", true))
            "cmdInviteTeam" -> startActivity<TeamActivity>()
            "cmdTryAiImage", "cmdTryAiWrite", "cmdTryAnimation" -> setDrawerItem(DrawerItem.CREATE)
        }
    }

    /**
     * Logs the clicked drawer item by name before selecting it, with the last touch point as the
     * origin.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        drawerItemsById[menuItem.itemId]?.let { item ->
            Analytics.logEvent("Drawer item clicked", mapOf("tab" to toAnalyticsName(item.name)))
        }
        return selectMenuItem(menuItem, touchPoint)
    }

    /**
     * The screen a notification's redirect names ("redirectTarget": the PDFs after an import, the convert tools, the
     * support form for a failure its "item" names, or the tab "item" names, else the default tab).
     */
    private fun openRedirectTarget() {
        // Reads the redirect and removes it, so a recreated activity or a later onNewIntent does
        // not repeat it. The "item" extra stays, and unknown targets are ignored.
        val target = intent.getStringExtra("redirectTarget") ?: return
        intent.removeExtra("redirectTarget")
        val item = intent.getStringExtra("item")
        when (target) {
            "PDF" -> onUiThread { setDrawerItem(DrawerItem.PDFS) }
            "CONVERT" -> onUiThread { setDrawerItem(DrawerItem.CONVERT) }
            "REPORT_ISSUE" -> onUiThread { if (item != null) contactSupport(item) else setDrawerItem(DrawerItem.REPORT_ISSUE) }
            "TAB" -> onUiThread { setDrawerItem(DrawerItem.values().firstOrNull { it.name == item } ?: BottomTab.defaultTab().drawerItem) }
        }
    }

    /**
     * Merges the new extras into the current intent before super.onNewIntent, so later reads see
     * them. The drawer position is taken from the new intent; values from 0 to one less than the
     * item count select that item, and -1 or out-of-range values are ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        var selected: FormatConfig? = null

        intent?.let { newIntent ->
            this.intent?.putExtras(newIntent)

            val position = newIntent.getIntExtra("extra_drawer_item", -1)

            if (position > -1 && position < Config.CREATE_DRAWER_ITEMS.size)
                selected = Config.CREATE_DRAWER_ITEMS[position]

            newIntent.removeExtra("extra_drawer_item")
        }

        super.onNewIntent(intent)
        openRedirectTarget()

        // Outside the PDF flavor, selecting the import-PDF or convert item while that screen is
        // already current is skipped.
        selected?.let { item ->
            if (!isPdfFlavor() && (item.take() == Screen.IMPORT_PDF || item.take() == Screen.CONVERT) &&
                item.take() == currentFragment?.screen)
                return

            onUiThread {
                setDrawerItem(item)
            }
        }
    }

    /**
     * Sets content descriptions from the test keys for the profile and notifications items.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        menu?.findItem(R.id.profile)?.let {
            MenuItemCompat.setContentDescription(it, mainNavigationHeader.button.profile.key)
        }
        menu?.findItem(R.id.notifications)?.let { notifications ->
            MenuItemCompat.setContentDescription(notifications, mainNavigationHeader.button.notifications.key)
            // A menu item with a custom action view does not receive its own clicks, so they are
            // routed to onOptionsItemSelected; the cheat sheet shows the title on long press.
            notifications.actionView?.setOnClickListener { onOptionsItemSelected(notifications) }
            notifications.actionView?.let { setupCheatSheet(it, notifications.title) }
        }

        // setupSearchMenu below returns the super result unchanged.
        return setupSearchMenu(result, menu,
            showSearchStringRes = mainNavigationHeader.button.search.key,
            hideSearchStringRes = mainNavigationHeader.textField.search.key)
    }

    /**
     * Wires the toolbar, the drawer test keys, the tab listener, the FAB and the drawer footer.
     */
    override fun setupBottomNavigation() {
        toolbar?.setNavigationContentDescription(mainNavigationHeader.button.hamburger.key)

        DrawerItem.values().forEach {
            it.testKey?.set(findMenuItem(it))
        }

        // Reselecting the current tab while its base fragment is shown returns false and does
        // nothing. Otherwise the tab's drawer item is selected from the tab's horizontal center at
        // the navigation's top, and analytics are logged only for newly selected tabs.
        BottomTab.setup(bottomNavigation) { position, wasSelected ->
            if (wasSelected && currentFragment == baseFragment) {
                false
            } else {
                val tab = BottomTab.firstDisplayedList[position]
                val tabView = bottomNavigation.getViewAtPosition(position)

                if (!wasSelected)
                    Analytics.logEvent("Bottom tab clicked", mapOf("tab" to analyticsName(tab)))

                setDrawerItem(tab.drawerItem, Point(tabView.left + tabView.width / 2, bottomNavigation.top))
            }
        }

        bottomNavigation.attachFab(bAddMain, 0)

        bAddMain.setOnLongClickListener {
            showCheatSheet(
                it,
                if (drawerItem == DrawerItem.SCHEDULE)
                    R.string.schedule_post
                else if (currentFragment?.screen == Screen.IMPORT_PDF)
                    R.string.import_a_pdf
                else
                    R.string.create_new
            )
        }
        bAddMain.setOnClickListener {
            // The FAB does nothing itself; it posts cmdFabPressed on the event bus.
            Event("cmdFabPressed", 0).send()
        }

        llDrawerFooterContent.visibility = if (isWhiteLabel() || isVideoFlavor()) View.GONE else View.VISIBLE

        bLearnMore?.setOnClickListener {
            openLink(learnMoreUrl("inside%20app%20menu"))
        }

        // Warns with a toast when a non-debug build talks to a non-live endpoint.
        if (!ApiEndpoint.isLive && !isDebugBuild())
            toast(this, "Release build on test site")
    }

    /**
     * Refreshes the learn-more button and the credit and incentive views in the drawer header.
     */
    fun updateCredits() {
        // Learn more is shown only for English, Spanish and Portuguese locales, outside the video
        // and white-label builds.
        bLearnMore?.visibility = if (!isVideoFlavor() && !isWhiteLabel() &&
            setOf("en", "es", "pt").contains(appLocale().language)) View.VISIBLE else View.GONE

        val credit = intPref(defaultPrefs(), "prefsKeyCredit")

        (headerView.findViewById<View>(R.id.bCredit) as? TextView)?.let { bCredit ->
            val guest = isGuest()
            // Guests never see credits. The PDF flavor shows them unless PDF is unlimited. Other
            // builds show them unless unlimited, and then only when credits are used or there is
            // no subscription. Example: not unlimited, no credit use and subscribed means hidden.
            val showCredit = !guest &&
                    (if (isPdfFlavor()) !isPdfUnlimited() else !isUnlimited() && (usesCredits() || !hasSubscription()))

            bCredit.text = quantityString(R.plurals.p_credits, credit)
            bCredit.visibility = if (showCredit) View.VISIBLE else View.GONE

            val incentive = if (!guest) Incentive.current() else null

            // The offer button appears whenever an incentive exists, but its prompt text only
            // appears alongside the credit line.
            if (incentive != null) {
                bMoreCredit.setOnClickListener {
                    incentive.offer(this)
                    closeDrawer()
                }
                tvMoreCredit.text = quantityString(R.plurals.p_want_d_more_credits_q, incentive.surplus)
                bMoreCredit.textResource = incentive.reward
                tvMoreCredit.visibility = if (showCredit) View.VISIBLE else View.GONE
                bMoreCredit.visibility = View.VISIBLE
            } else {
                tvMoreCredit.visibility = View.GONE
                bMoreCredit.visibility = View.GONE
            }
        }
    }

    /**
     * Refreshes tab titles, header views, listeners and account state each time the activity
     * becomes visible.
     */
    override fun onStart() {
        super.onStart()

        // The schedule tab reads "schedule post" until the user has scheduler access, a scheduler
        // subscription, or the pro unlock recorded for MicroApp.SOMP, and "my posts" after that.
        BottomTab.SCHEDULE.displayedIndex.let { index ->
            if (index > -1) {
                bottomNavigation.getItem(index).setTitle(
                    if (!hasSchedulerAccess() && !hasSchedulerSubscription() &&
                        !booleanPref(defaultPrefs(), "prefsKeyProUnlockedForApp_${MicroApp.SOMP.name}"))
                        R.string.schedule_post
                    else
                        R.string.my_posts
                )
                bottomNavigation.refresh()
            }
        }

        // The brand assets tab mirrors the gating in openDrawerItem: pro users see its own icon
        // and title, guests a sign-in entry, and everyone else an upgrade entry.
        val brandAssets = BottomTab.BRAND_ASSETS

        brandAssets.displayedIndex.let { index ->
            if (index > -1) {
                bottomNavigation.getItem(index).apply {
                    setDrawable(
                        if (isProUser())
                            brandAssets.iconId
                        else if (isGuest())
                            R.drawable.ic_person_24dp
                        else
                            R.drawable.ic_arrow_upward_24dp
                    )
                    setTitle(
                        if (isProUser())
                            brandAssets.drawerItem.titleRes
                        else if (isGuest())
                            R.string.sign_in
                        else
                            R.string.upgrade
                    )
                }
                bottomNavigation.refresh()
            }
        }

        val profileContent = headerView.find<ViewGroup>(R.id.vgDrawerHeaderBackground).getChildAt(0)
        val bCredit: View? = headerView.findViewById(R.id.bCredit)
        val bCompany = headerView.findViewById<View>(R.id.bCompany) as? TextView

        // Registers the header views under their test keys.
        mainNavigationHeader.button.profile.set(profileContent)
        mainNavigationHeader.button.credits.set(bCredit)
        mainNavigationHeader.button.company.set(bCompany)

        (appLogoContainer?.findViewById<View>(R.id.ivAppLogo) as? ImageView)?.loadAppLogo(true)

        profileContent.setOnClickListener {
            if (isGuest())
                promptSignIn(null)
            else
                startActivity<EditProfileActivity>()
        }
        // Tapping credits syncs the account with a progress indicator and closes the drawer.
        bCredit?.setOnClickListener {
            setProgressVisibility(View.VISIBLE)
            syncAccount(this) { setProgressVisibility(View.GONE) }
            closeDrawer()
        }
        bCompany?.let {
            it.visibility = if (isCompanyMember()) View.VISIBLE else View.GONE
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            it.text = currentCompany()?.name
            it.setOnClickListener {
                showCompanyInfo(this)
            }
        }

        // A profile that cannot be shown clears the stored e-mail, shows an error toast and logs
        // out silently.
        if (updateProfile() != null) {
            removePref(defaultPrefs(), "user_email")
            toastResource(this, R.string.terrible_failure)
            logOut(LogOutFlow.SILENT)
        }

        showAvatar()
        updateCredits()

        // A pending action runs 300 ms later, only if the activity is still active, and is then
        // cleared so it runs once. It is skipped for new users unless they were redirected from
        // guest mode.
        if (!booleanPref(usagePrefs(), "prefsKeyNew") || intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false)) {
            delayed(300L) {
                if (isActive) {
                    Dorderio.pendingAction?.invoke(this)
                    Dorderio.pendingAction = null
                }
            }
        }

        // The auth flag is removed when read, so "User authed" is logged once.
        if (booleanPref(defaultPrefs(), "first_auth")) {
            removePref(defaultPrefs(), "first_auth")
            Analytics.logSimpleEvent("User authed")
        }

        FreeVersionNotificationWorker.cancelNotification(this)

        // A signed-in user without a valid session is logged out silently; guests are exempt.
        if (!hasValidSession() && !isGuest())
            logOut(LogOutFlow.SILENT)
    }

    /**
     * invalidateOptionsMenu leads here, which refreshes the notification badge count.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        (menu?.findItem(R.id.notifications)?.actionView?.findViewById<View>(R.id.badgeView) as? BadgeView)
            ?.setBadgeCount(Dorderio.notificationCount)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Notifications open the notifications screen and profile opens the drawer, both returning
     * true; other items go to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.notifications -> startActivity(com.dorderio.app.utilities.notificationsScreen(this))
            R.id.profile -> drawerLayout.openDrawer(GravityCompat.START)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * A back-stack change brings the bottom navigation back in case a screen had hidden it.
     */
    override fun onBackStackChanged() {
        super.onBackStackChanged()
        showBottomNavigation()
        // The carousel area follows the screen shown once the back stack has settled.
        updateUpgradeCarousel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("search_text", searchText)
    }

    /**
     * Returns showSearch as passed in, ignoring the Search implementation's result.
     */
    override fun setupSearchMenu(showSearch: Boolean, menu: Menu?, targetId: Int, showSearchStringRes: String?, hideSearchStringRes: String?): Boolean {
        super<Search>.setupSearchMenu(showSearch, menu, targetId, showSearchStringRes, hideSearchStringRes)
        return showSearch
    }

    override fun onMenuItemActionCollapse(item: MenuItem) = super<Search>.onMenuItemActionCollapse(item)

    override fun onMenuItemActionExpand(item: MenuItem) = super<Search>.onMenuItemActionExpand(item)

    override fun onQueryTextChange(newText: String) = super<Search>.onQueryTextChange(newText)

    override fun onQueryTextSubmit(query: String): Boolean = submitQuery(query, true)

    /**
     * Suggestion clicks are consumed after selection; plain selection is consumed without action.
     */
    override fun onSuggestionClick(position: Int): Boolean {
        selectSuggestion(position)
        return true
    }

    override fun onSuggestionSelect(position: Int): Boolean = true

    /**
     * The drawer is locked while search is open and unlocked on back.
     */
    override fun onSearchOpen(searchView: View) {
        updateCredits()
        lockDrawer(true)
    }

    override fun onSearchBack(searchView: View) = lockDrawer(false)

    /**
     * Resets progress and carousel state whenever the drawer opens or closes.
     */
    override fun onDrawerToggled(open: Boolean) {
        super.onDrawerToggled(open)

        setProgressVisibility(View.GONE)
        updateUpgradeCarousel()

        // Bottom navigation does not slide away on scroll while the import-PDF screen is shown.
        bottomNavigation.setBehaviorTranslationEnabled(currentFragment?.screen != Screen.IMPORT_PDF)

        if (!open) {
            showBottomNavigation()
        } else {
            val item = drawerItem
            // Opening the drawer loads the formats when the cache is empty, except on the CREATE
            // and MORE tabs.
            if (item != DrawerItem.CREATE && item != DrawerItem.MORE && Cache.formats.isEmpty())
                loadFormats()
        }

        // The FAB is hidden while the drawer is open, whenever hideFab is set, or when the shown
        // screen asked for none.
        if (open || hideFab || !fabWanted)
            bAddMain.hide()
        else
            bAddMain.show()
    }

    /**
     * The toolbar container and status bar background share the selected state.
     */
    override fun setStatusBarSelected(selected: Boolean) {
        toolbarContainer?.isSelected = selected
        find<View>(R.id.vStatusBarBackground).isSelected = selected
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result for request 6002 selects BRAND_ASSETS, and for 6003, from the scheduler
        // unlock, selects SCHEDULE.
        if (requestCode == 6002 && resultCode == Activity.RESULT_OK)
            setDrawerItem(DrawerItem.BRAND_ASSETS)
        else if (requestCode == 6003 && resultCode == Activity.RESULT_OK)
            setDrawerItem(DrawerItem.SCHEDULE)
    }
}
