package com.dorderio.core.base

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.tabs.TabLayout

/**
 * A host of a ViewPager whose pages are screens (activity or fragment). The host keeps the page
 * lists; this interface adds pages, builds the adapter, keeps the current page across
 * recreation ("current_page") and tells page screens when they become visible.
 *
 * Two naming sets meet here: activities (PagerActivity) keep pageTitles / pageTitleResIds /
 * pageIconResIds / pageTags and answer getViewPager(), getTabLayout(), getPagerAdapter();
 * fragments keep titles / pageIds / pageIconIds / pageDescriptions and answer viewPager(),
 * tabLayout(), pagerAdapter(). Each set defaults to the other, so a host implements one.
 */
interface Pager : ViewPager.OnPageChangeListener {

    val screenFragments: SparseArray<ScreenFragment>
    val pages: MutableList<ScreenType>
    var currentPage: Int

    val titles: MutableList<String> get() = pageTitles
    val pageIds: MutableList<Int> get() = pageTitleResIds
    val pageIconIds: MutableList<Int> get() = pageIconResIds
    val pageDescriptions: MutableList<String> get() = pageTags
    val pageTitles: MutableList<String> get() = titles
    val pageTitleResIds: MutableList<Int> get() = pageIds
    val pageIconResIds: MutableList<Int> get() = pageIconIds
    val pageTags: MutableList<String> get() = pageDescriptions

    var pageLimit: Int get() = currentPage; set(value) {}
    var pagingEnabled: Boolean get() = true; set(value) {}
    var fillParent: Boolean get() = false; set(value) {}
    var tabsVisible: Boolean get() = true; set(value) {}
    var isPageLocked: Boolean get() = false; set(value) {}
    var selectedPage: Int get() = currentPage; set(value) {}
    var isPagesLoaded: Boolean get() = pages.isNotEmpty(); set(value) {}
    var isSwipeEnabled: Boolean get() = pagingEnabled; set(value) {}

    val tabType: DialogScreenFragment.Type? get() = null

    val viewPager: ViewPager get() = viewPager()
    val tabLayout: TabLayout? get() = tabLayout()
    val pagerAdapter: PagerAdapter get() = pagerAdapter()
    val toolbarActivity: ToolbarActivity? get() = toolbarActivity()
    val currentFragment: Fragment? get() = currentPageFragment
    val currentPageFragment: ScreenFragment? get() = screenFragments.get(currentPage)
    fun getOffscreenPageLimit(): Int = 1
    fun getLayoutResId(): Int = 0
    val tabMode: Int get() = if (isTabsFixed) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
    val isTabsFixed: Boolean get() = pages.size <= 3
    val tabBarHeight: Int get() = tabLayout?.takeIf { it.visibility == View.VISIBLE }?.height ?: 0
    val statusBarHeight: Int get() = 0
    val tabTextColor: Int get() = iconInactiveColor()
    val isPagerReady: Boolean get() = viewPagerOrNull()?.adapter != null

    fun viewPager(): ViewPager = viewPager
    fun tabLayout(): TabLayout? = tabLayout
    fun pagerAdapter(): PagerAdapter = pagerAdapter
    fun toolbarActivity(): ToolbarActivity? = this as? ToolbarActivity
    fun asFragment(): Fragment? = this as? Fragment
    fun createAdapter(): PagerAdapter = createPagerAdapter()
    fun createPagerAdapter(): PagerAdapter = createAdapter()
    fun viewPagerOrNull(): ViewPager? = try { viewPager() } catch (e: RuntimeException) { null }

    fun getCount(): Int = pages.size
    fun isFixedTabs(): Boolean = isTabsFixed
    fun iconInactiveColor(): Int = 0
    fun pagerType(): Int = 0
    fun isPdfImport(): Boolean = false
    fun isRestoringViewVertically(): Boolean = false
    fun setPendingTabsHidden(hidden: Boolean) {}

    /** Adds the host's pages; called each time the pages are (re)built. */
    fun addPages() = loadPages()

    // --- adding pages ---

    fun addPage(page: ScreenType, titleId: Int = 0, iconId: Int = 0, descriptionId: Int = 0, tag: String? = null, position: Int = -1) {
        val act = (toolbarActivity() ?: asFragment()?.activity) ?: return addPageWithTitle(page, "", iconId, descriptionId, tag, position)
        addPageWithTitle(page, if (titleId != 0) act.getString(titleId) else "", iconId, descriptionId, tag, position, titleId)
    }

    fun addPage(page: ScreenType, title: String, iconResId: Int, iconTintAttr: Int, tag: String?, paddingHorizontalResId: Int) =
        addPageWithTitle(page, title, iconResId, iconTintAttr, tag, -1)

    fun addPageWithTitle(page: ScreenType, title: String, iconId: Int = 0, descriptionId: Int = 0, tag: String? = null, position: Int = -1) =
        addPageWithTitle(page, title, iconId, descriptionId, tag, position, 0)

    fun addPageWithTitle(page: ScreenType, titleResId: Int, iconResId: Int, iconTintAttr: Int, tag: String?, paddingHorizontalResId: Int) =
        addPage(page, titleResId, iconResId, iconTintAttr, tag, -1)

    fun addPageTitled(page: ScreenType, title: String, iconId: Int = 0, descriptionId: Int = 0, tag: String? = null, position: Int = -1) =
        addPageWithTitle(page, title, iconId, descriptionId, tag, position)

    /** Java forms of the two calls above with default arguments: bit i of [mask] takes parameter i's default. */
    fun addPage(page: ScreenType, titleId: Int, iconId: Int, descriptionId: Int, tag: String?, position: Int, mask: Int, marker: Any?) =
        addPage(page, titleId, if (mask and 4 != 0) 0 else iconId, if (mask and 8 != 0) 0 else descriptionId, if (mask and 16 != 0) null else tag, if (mask and 32 != 0) -1 else position)
    fun addPageTitled(page: ScreenType, title: String, iconId: Int, descriptionId: Int, tag: String?, position: Int, mask: Int, marker: Any?) =
        addPageTitled(page, title, if (mask and 4 != 0) 0 else iconId, if (mask and 8 != 0) 0 else descriptionId, if (mask and 16 != 0) null else tag, if (mask and 32 != 0) -1 else position)

    private fun addPageWithTitle(page: ScreenType, title: String, iconId: Int, descriptionId: Int, tag: String?, position: Int, titleId: Int) {
        val at = if (position in 0..pages.size) position else pages.size
        pages.add(at, page)
        titles.add(at, title)
        pageIds.add(at, titleId)
        pageIconIds.add(at, iconId)
        pageDescriptions.add(at, tag ?: "")
    }

    fun pageIndexOf(page: ScreenType): Int = pages.indexOf(page)
    fun getPageIndex(page: ScreenType): Int = pageIndexOf(page)

    // --- set-up ---

    /** Builds the pages and the adapter, and selects the saved (or [firstPage]) page. */
    fun setupPages(savedInstanceState: Bundle?, firstPage: Int = -1) {
        pages.clear(); titles.clear(); pageIds.clear(); pageIconIds.clear(); pageDescriptions.clear()
        addPages()
        val pager = viewPager()
        pager.offscreenPageLimit = getOffscreenPageLimit()
        pager.adapter = createAdapter()
        pager.removeOnPageChangeListener(this)
        pager.addOnPageChangeListener(this)
        tabLayout()?.let { tabs ->
            tabs.tabMode = tabMode
            tabs.setupWithViewPager(pager)
            tabs.visibility = if (tabsVisible && pages.size > 1) View.VISIBLE else View.GONE
        }
        val start = savedInstanceState?.getInt("current_page", -1)?.takeIf { it >= 0 }
            ?: firstPage.takeIf { it in pages.indices } ?: 0
        currentPage = start.coerceIn(0, maxOf(0, pages.size - 1))
        pageLimit = currentPage
        if (pages.isNotEmpty()) pager.setCurrentItem(currentPage, false)
        isPagesLoaded = true
    }

    fun initPages(savedInstanceState: Bundle?, selectedPage: Int = -1) = setupPages(savedInstanceState, selectedPage)

    fun restorePages(savedInstanceState: Bundle?, firstPage: Int) = setupPages(savedInstanceState, firstPage)

    fun setupPager(savedInstanceState: Bundle?) = restorePages(savedInstanceState, -1)

    /** Tells the current page that it is visible (on first resume). */
    fun initPager() {
        screenFragments.get(currentPage)?.onPageVisible()
    }

    /** Rebuilds the pages, keeping the current one. */
    fun reloadPages() {
        if (viewPagerOrNull() == null) return
        val state = Bundle().also { saveState(it) }
        setupPages(state, currentPage)
    }

    /** Rebuilds the pages; [fresh] drops their saved state so they are created anew, [keepPage] stays on the current page. */
    fun reloadPages(fresh: Boolean, keepPage: Boolean = true) {
        if (viewPagerOrNull() == null) return
        if (fresh) (viewPager().adapter as? com.dorderio.core.fragment.PagerFragmentAdapter)?.let { viewPager().adapter = null; it.removePages() }
        setupPages(if (fresh) null else Bundle().also { saveState(it) }, if (keepPage) currentPage else 0)
    }

    fun refreshPageState() {
        tabLayout()?.visibility = if (tabsVisible && pages.size > 1) View.VISIBLE else View.GONE
        onPagesChanged(false, false)
    }

    fun onPagesChanged(structural: Boolean, animate: Boolean) {
        if (structural) viewPagerOrNull()?.adapter?.notifyDataSetChanged()
    }

    fun saveState(outState: Bundle) {
        outState.putInt("current_page", currentPage)
    }

    fun refresh() {
        screenFragments.get(currentPage)?.let { if (it.requiresRefresh()) it.onPageVisible() }
    }

    // --- selection ---

    fun selectPageIndex(index: Int) {
        if (index in pages.indices) viewPager().setCurrentItem(index, false)
    }

    fun selectPage(page: ScreenType) {
        pageIndexOf(page).takeIf { it >= 0 }?.let { selectPageIndex(it) }
    }

    fun showPage(page: ScreenType) {
        selectPage(page)
    }

    fun setTabLayoutVisibility(visibility: Int) {
        tabLayout()?.visibility = visibility
    }

    override fun onPageSelected(position: Int) {
        val previous = screenFragments.get(currentPage)
        currentPage = position
        pageLimit = position
        if (previous != null && previous !== screenFragments.get(position)) previous.onUserVisibilityChanged(false)
        screenFragments.get(position)?.let {
            it.onUserVisibilityChanged(true)
            it.onPageVisible()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    fun onPageVisibilityChanged(visible: Boolean): Boolean {
        screenFragments.get(currentPage)?.onUserVisibilityChanged(visible)
        return visible
    }

    fun onVisibilityChanged(visible: Boolean, animate: Boolean) {
        onPageVisibilityChanged(visible)
    }

    fun onPagerStateChanged(changed: Boolean) {}

    fun canSwipeBack(): Boolean = currentPage == 0

    /** Runs [callback] on a page's view. */
    fun applyToPage(index: Int, view: View?, otherView: View?, callback: Pager.(View?) -> Unit) = callback(view)

    fun onPageCallback(page: Int, pageContainer: View, slidingOut: View?, callback: (Pager, View) -> Unit) = callback(this, pageContainer)

    // --- page fragments ---

    /** Called by the adapter when it has created (or found) the screen of page [pageIndex]. */
    fun onPageFragmentReady(pageIndex: Int, page: ScreenType, fragment: ScreenFragment) {
        onPageFragmentAttached(pageIndex, page, fragment)
    }

    fun onPageFragmentAttached(root: Int, pageScreen: ScreenType, pageFragment: ScreenFragment) {}

    /** Called with a new page's screen before it is added (to pass it arguments). */
    fun setupPageFragment(position: Int, page: ScreenType, pageFragment: ScreenFragment) = setUpPage(position, page, pageFragment)

    // --- pagers whose pages come from data (the format picker) ---

    /** Passes page [position]'s screen its arguments before it is added. */
    fun setUpPage(position: Int, page: ScreenType, pageFragment: ScreenFragment) {}

    /** Adds the pages from the data; called whenever the pages are built. */
    fun loadPages() {}

    /** The selected page as the pager's own subclass counts it. */
    var currentPage2: Int
        get() = currentPage
        set(value) { selectPageIndex(value) }

    /** The data behind the pages changed ([changed]: they are built again). */
    fun onPagesReady(changed: Boolean, smooth: Boolean) { if (changed) reloadPages(true) else updateTabs() }

    fun updateTabs() { tabLayout()?.visibility = if (tabsVisible && pages.size > 1) View.VISIBLE else View.GONE }
    fun isSinglePage(): Boolean = pages.size <= 1
    fun isSearchView(): Boolean = false
    fun deleteSearchQuery(): Boolean = true
    fun tabSelectionDelay(): Long = 0L
    fun canSearchAll(): Boolean = true
    fun searchAll(query: String): Boolean = false
    fun searchable(): Boolean = false
    fun offscreenPageLimit(): Int = getOffscreenPageLimit()
    fun tabsScrollable(): Boolean = !isTabsFixed

    /** A search suggestion (a page's title) was picked. */
    fun onSuggestionClick(suggestion: String) {}
    fun getSuggestionsList(query: String): List<Any> = emptyList()
}
