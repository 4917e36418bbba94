/*
 * Hosts a ViewPager of ScreenFragment pages inside a full ScreenFragment and picks its layout by
 * whether tabs exist and whether they are fixed. Like the dialog pager, it parks page selections
 * made before attach and replays them in onResume, and it looks up child views through a cache. It
 * also passes app bar offsets, user visibility and page-visible events down to its page fragments.
 * onViewReady sets up the pager before setupViews runs.
 */
package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.fragments.ImportPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.onLayoutChange
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.dorderio.menus.R.attr as AttrIds
import com.dorderio.menus.R.layout as LayoutIds
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.base.ScreenType
import common.fragmentDimen
import com.dorderio.core.base.attributeColor as themeColor
import com.dorderio.core.util.isAttached

abstract class PagerScreenFragment : ScreenFragment(), Pager {

    override var currentPage = 0
    final override var pageLimit = 0
    final override var pagingEnabled = false
    private var pendingTabsHidden: Boolean = false
    final override var fillParent = false
    final override var tabsVisible = false
    private var pendingPage: ScreenType? = null
    /**
     * A pending index of -1 together with a null pendingPage means there is no pending request.
     * The index takes precedence in onResume.
     */
    private var pendingPageIndex = -1

    private var viewCache: HashMap<Int, View>? = null

    final override val screenFragments: SparseArray<ScreenFragment> = SparseArray()
    final override val pages: MutableList<ScreenType> = mutableListOf()
    final override val pageIds: MutableList<Int> = mutableListOf()
    final override val titles: MutableList<String> = mutableListOf()
    final override val pageIconIds: MutableList<Int> = mutableListOf()
    final override val pageDescriptions: MutableList<String> = mutableListOf()

    override fun defaultHeight(): Int = fragmentDimen()

    override fun iconInactiveColor() = themeColor(AttrIds.iconInactive)

    /**
     * Also reports that a refresh is needed whenever the pager is ready, on top of the base rule.
     */
    override fun requiresRefresh() = super.requiresRefresh() || isPagerReady

    /**
     * Before attach only the last requested index is kept, and onResume replays it after layout.
     */
    override fun selectPageIndex(index: Int) {
        if (isAttached)
            super.selectPageIndex(index)
        else
            pendingPageIndex = index
    }

    final override fun setPendingTabsHidden(hidden: Boolean) {
        pendingTabsHidden = hidden
    }

    override fun tabLayout(): TabLayout? = getChildView<TabLayout>(ViewIds.tl)

    override fun applyToPage(index: Int, view: View?, otherView: View?, callback: Pager.(View?) -> Unit) {
        callback(view)
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        setupPager(savedInstanceState)
        setupViews(savedInstanceState)
    }

    /** Sets up this screen's own views once its pager is set up. */
    open fun setupViews(savedInstanceState: Bundle?) {}

    /** Lifts the tab bar above content scrolled under it; true when there is a tab bar to update. */
    open fun updateElevation(usePxForOffset: Boolean): Boolean =
        tabLayout()?.let { it.elevation = if (usePxForOffset) com.dorderio.core.base.appBarElevation() else 0f; true } ?: false

    open fun onMenuItemActionExpand(item: android.view.MenuItem?): Boolean = true

    open fun onMenuItemActionCollapse(item: android.view.MenuItem?): Boolean = true

    final override fun pageIndexOf(page: ScreenType) = super.pageIndexOf(page)

    /**
     * Throws if called while there is no view or the layout lacks the pager id.
     */
    override fun viewPager() = getChildView<ViewPager>(ViewIds.vp)!!

    override fun onUserVisibilityChanged(visible: Boolean) {
        // Only the current page's fragment receives the hint, and the other pages keep whatever
        // hint they had.
        screenFragments.get(currentPage)?.userVisibleHint = visible
    }

    @CallSuper
    override fun onPagesChanged(structural: Boolean, animate: Boolean) {
        super.onPagesChanged(structural, animate)
    }

    /**
     * For example, hasTabs true with isFixedTabs true gives fragment_tab_pager_fixed. With the
     * default hasTabs of false, the plain fragment_pager is used whatever isFixedTabs returns.
     */
    override fun layoutId() = when {
        !hasTabs() -> LayoutIds.fragment_pager
        isFixedTabs() -> LayoutIds.fragment_tab_pager_fixed
        else -> LayoutIds.fragment_tab_pager
    }

    open fun hasTabs() = false

    final override fun selectPage(page: ScreenType) {
        if (isAttached)
            super.selectPage(page)
        else
            pendingPage = page
    }

    override fun getCount(): Int = pages.size

    final override fun restorePages(savedInstanceState: Bundle?, firstPage: Int) {
        // The firstPage parameter is ignored in favour of the first_page argument, which falls
        // back to -1.
        setupPages(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun pagerAdapter() = viewPager().adapter!!

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pages are reloaded only after the base class has handled the new configuration.
        reloadPages()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)
        // Every page fragment held in screenFragments gets the same app bar offset after this
        // fragment handles it, whether or not that page is the current one.
        for (i in 0 until screenFragments.size())
            screenFragments.valueAt(i).onOffsetChanged(appBarLayout, verticalOffset)
    }

    override fun onResume() {
        super.onResume()
        if (!recreated)
            initPager()
        // Runs only on a fresh start. After the next layout, a pending index is applied without
        // animation. Otherwise the pending page goes through selectPage and is then cleared.
        if (!recreated && (pendingPageIndex > -1 || pendingPage != null))
            getChildView<ViewPager>(ViewIds.vp)!!.onLayoutChange(scope = this) { pager ->
                if (pendingPageIndex > -1) {
                    pager.setCurrentItem(pendingPageIndex, false)
                    pendingPageIndex = -1
                } else {
                    selectPage(pendingPage!!)
                    pendingPage = null
                }
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    override fun createAdapter(): PagerAdapter = PagerFragmentAdapter(this)

    final override fun addPage(page: ScreenType, titleId: Int, iconId: Int, descriptionId: Int, tag: String?, position: Int) {
        super.addPage(page, titleId, iconId, descriptionId, tag, position)
    }

    override fun onPageFragmentReady(pageIndex: Int, page: ScreenType, fragment: ScreenFragment) {
        super.onPageFragmentReady(pageIndex, page, fragment)
    }

    override fun onPageVisible() {
        super.onPageVisible()
        // The event is forwarded to the current page only when this pager has no parentPager, so a
        // nested pager does not pass it on from here.
        if (parentPager == null)
            screenFragments.get(currentPage)?.onPageVisible()
    }

    final override fun addPageWithTitle(page: ScreenType, title: String, iconId: Int, descriptionId: Int, tag: String?, position: Int) {
        super.addPageWithTitle(page, title, iconId, descriptionId, tag, position)
    }

    /**
     * True only when the runtime object is an ImportPdf.
     */
    override fun isPdfImport() = this is ImportPdf

    override fun canPop(): Boolean = true

    final override fun toolbarActivity(): ToolbarActivity? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the cached views keeps a recreated view from being served views of the
        // destroyed one.
        viewCache?.clear()
    }

    override fun pagerType() = 1

    override fun isChildScrollable() = false

    fun <T : View> getChildView(id: Int): T? {
        if (viewCache == null)
            viewCache = hashMapOf()

        // Caches only views that are found. A miss returns null from getChildView without storing
        // anything, so a later lookup tries again.
        return viewCache!!.getOrPut(id) { getView()?.findViewById(id) ?: return null } as T?
    }

    final override fun asFragment(): Fragment = this
}
