/*
 * Shows a paged carousel of tour banners whose pages depend on login state, pro status and feature
 * checks, and moves to the next banner every ten seconds. fillPager adds pages in a fixed order.
 * If no config is loaded yet, it fetches one in the lifecycle scope and rebuilds the pages on
 * success. Lifecycle callbacks, app bar offset changes and search events all start or stop paging
 * through switchCarousel, which keeps one paging job. The companion keeps the last selected page,
 * so a new carousel opens where the previous one stopped.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.CookiesKt
import com.dorderio.app.utilities.UsageKt
import com.dorderio.app.utilities.networkClient
import com.dorderio.app.widget.wormindicator.WormIndicator
import com.dorderio.core.base.EnvironmentKt
import com.dorderio.core.fragment.PagerFragment
import com.dorderio.core.util.HelpersKt
import com.dorderio.core.util.isTabVisible
import com.dorderio.core.util.setHorizontalPadding
import com.dorderio.core.util.toolbarActivity
import com.dorderio.menus.R
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerCarousel : PagerFragment() {

    companion object {
        private const val AUTO_PAGE_INTERVAL_MS = 10_000L
        /**
         * Shared by every instance because it lives in the companion; onPageSelected writes it and
         * firstPage reads it when the fragment is created.
         */
        private var lastShownPage = 0
    }

    override val layoutId = R.layout.fragment_banner_carousel

    /**
     * Set in onResume and cleared in onPause before switchCarousel runs, so a paging job starts
     * only while the fragment is resumed.
     */
    private var resumed = false

    override val screen = Screen.BANNER_CAROUSEL

    override var firstPage = lastShownPage

    override fun fillPager() {
        val loggedIn = UsageKt.isLoggedIn()
        val pro = UsageKt.isPro()
        // True only for pro users without a Plus or higher plan. It adds the fonts banner and,
        // unless a customization trial comes first, the upgrade banner.
        val needsPlusOrHigherPlan = pro && !UsageKt.hasPlusOrHigherPlan()

        // Needs the animation flag, a login, and either no current micro app or one that has
        // animation.
        val animationAvailable = UsageKt.animationEnabled() && loggedIn &&
                CookiesKt.currentMicroApp().let { it == null || it.hasAnimation() }

        if (UsageKt.inCustomizationTrial()) {
            addPage(Screen.TOUR_BANNER_CUSTOMIZATION_TRIAL)
        } else if (needsPlusOrHigherPlan) {
            addPage(Screen.TOUR_BANNER_UPGRADE)
        }
        if (UsageKt.fluerEnabled())
            addPage(Screen.TOUR_BANNER_FLUER)
        if (pro && UsageKt.convertEnabled())
            addPage(Screen.TOUR_BANNER_CONVERT)
        if (UsageKt.aiImageEnabled())
            addPage(Screen.TOUR_BANNER_AI_IMAGE)
        // The animation banner goes early for non-pro users and near the end for pro users, so it
        // appears at most once.
        if (animationAvailable && !pro)
            addPage(Screen.TOUR_BANNER_ANIMATION)
        if (UsageKt.aiWriteEnabled())
            addPage(Screen.TOUR_BANNER_AI_WRITE)
        if (!pro && loggedIn && UsageKt.backgroundRemoverEnabled())
            addPage(Screen.TOUR_BANNER_BACKGROUND_REMOVER)
        if (!pro && TemplateCollection.AUTOMATED.condition().invoke())
            addPage(Screen.TOUR_BANNER_AUTOMATION)
        if (UsageKt.shareEnabled())
            addPage(Screen.TOUR_BANNER_SHARE)
        if (needsPlusOrHigherPlan)
            addPage(Screen.TOUR_BANNER_FONTS)
        if (UsageKt.annotationEnabled())
            addPage(Screen.TOUR_BANNER_ANNOTATION)
        // Only one of the PDF editor and images banners is added; images is added only when the
        // PDF editor is off.
        if (UsageKt.pdfEditorEnabled())
            addPage(Screen.TOUR_BANNER_PDF_EDITOR)
        else if (UsageKt.imagesEnabled())
            addPage(Screen.TOUR_BANNER_IMAGES)
        if (animationAvailable && pro)
            addPage(Screen.TOUR_BANNER_ANIMATION)
        if (UsageKt.videoEditorEnabled())
            addPage(Screen.TOUR_BANNER_VIDEO_EDITOR)

        // Rebuild the pages once the missing config has been fetched
        if (Dorderio.config() == null)
            lifecycleScope.launch {
                // refreshPages runs only when fetchConfig returns true; a failed fetch keeps the
                // pages already built.
                if (Dorderio.networkClient().fetchConfig())
                    refreshPages()
            }
    }

    override fun setupPager(savedInstanceState: Bundle?) {
        super.setupPager(savedInstanceState)
        pager().setHorizontalPadding(EnvironmentKt.dpToPx(16))
        pager().pageMargin = EnvironmentKt.dpToPxFloat(16).toInt()
        // With 16dp side padding and margin and no clipping to padding, the edges of neighbouring
        // banners stay visible.
        pager().clipToPadding = false
        requireView().findViewById<WormIndicator>(R.id.wormIndicator).attachToPager(pager())
    }

    override val isMainScreen = false

    override val indicatorLayoutId = R.layout.item_indicator_upgrade_carousel

    override val loadPagerAfterLayout = true

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSearchExpanded" ->
                switchCarousel(false)
            "cmdNotifyProUnlocked" ->
                refreshPages()
            "cmdSearchCollapsed" ->
                switchCarousel(true)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)
        val activity = toolbarActivity
        if (activity != null)
            // Paging runs only while the app bar is expanded.
            switchCarousel(!activity.isAppBarCollapsed())
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
            // Cancelling leaves the field set, so a later switchCarousel(true) returns early until
            // a switchCarousel(false) clears it.
            job?.cancel()
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        lastShownPage = position
    }

    override fun onPause() {
        resumed = false
        super.onPause()
        switchCarousel(false)
    }

    override fun onResume() {
        super.onResume()

        resumed = true
        switchCarousel(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = toolbarActivity
        if (activity != null)
            // Also needs appBarReady; if the app bar is not ready, paging can start later from
            // onResume or an offset change.
            switchCarousel(activity.appBarReady && !activity.isAppBarCollapsed())
    }

    private var job: Job? = null

    // Starts or stops the automatic paging to the next banner
    private fun switchCarousel(enable: Boolean) {
        // Returns when the wanted state already matches: enable true with a job set does nothing,
        // so repeated calls never start a second loop.
        if ((job != null) == enable)
            return

        job?.cancel()
        job = null

        if (enable) {
            // If any of these checks fails, job stays null, so a later call can try again.
            if (resumed && isTabVisible && !UsageKt.inCustomizationTrial())
                // Tied to the view lifecycle scope, so the loop ends with the view; each pass
                // waits 10000 ms, then calls next.
                job = HelpersKt.launchJob(viewLifecycleOwner.lifecycleScope) {
                    while (true) {
                        delay(AUTO_PAGE_INTERVAL_MS)
                        next()
                    }
                }
        }
    }

}
