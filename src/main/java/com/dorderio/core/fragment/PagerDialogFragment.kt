/*
 * Shows a ViewPager of ScreenFragment pages inside a dialog that is full width and as tall as its
 * content. Page data lives in parallel lists that are read through Pager, and an adapter built
 * over this fragment feeds the pager. A page selection made before the fragment is attached is
 * parked in a pending field and replayed from onResume on the pager's next layout change. View
 * lookups go through a per-view cache that is emptied when the view is destroyed.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.menus.R.attr as AttrIds
import com.dorderio.menus.R.layout as LayoutIds
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.backgroundColor
import common.fragmentDimen
import com.dorderio.core.base.attributeColor as themeColor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.onLayoutChange
import com.google.android.material.tabs.TabLayout
import com.dorderio.core.util.isAttached

abstract class PagerDialogFragment : DialogScreenFragment(), Pager {

    override var currentPage = 0
    final override var pageLimit = 0
    final override var pagingEnabled = false
    final override var fillParent = false
    final override var tabsVisible = false
    /**
     * A pending index of -1 together with a null page means there is no pending request. onResume
     * applies the index in preference to the page.
     */
    private var pendingPage: ScreenType? = null
    private var pendingPageIndex = -1

    final override val tabType = Type.NATIVE

    /**
     * Created lazily by getChildView and emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View>? = null

    final override val screenFragments: SparseArray<ScreenFragment> = SparseArray()
    final override val pages: MutableList<ScreenType> = mutableListOf()
    final override val titles: MutableList<String> = mutableListOf()
    final override val pageIds: MutableList<Int> = mutableListOf()
    final override val pageIconIds: MutableList<Int> = mutableListOf()
    final override val pageDescriptions: MutableList<String> = mutableListOf()

    override fun defaultHeight() = fragmentDimen()

    override fun iconInactiveColor() = themeColor(AttrIds.iconInactive)

    /**
     * Before attach only the index is stored, and a later call overwrites an earlier one, so only
     * the last request survives until onResume.
     */
    override fun selectPageIndex(index: Int) {
        if (isAttached)
            super.selectPageIndex(index)
        else
            pendingPageIndex = index
    }

    override fun tabLayout(): TabLayout? = getChildView<TabLayout>(ViewIds.tl)

    override fun applyToPage(index: Int, view: View?, otherView: View?, callback: Pager.(View?) -> Unit) {
        callback(view)
    }

    final override fun pageIndexOf(page: ScreenType) = super.pageIndexOf(page)

    /**
     * Throws when the view does not exist or lacks the pager id, so call it only between view
     * creation and onDestroyView.
     */
    override fun viewPager() = getChildView<ViewPager>(ViewIds.vp)!!

    @CallSuper
    override fun onPagesChanged(structural: Boolean, animate: Boolean) {
        super.onPagesChanged(structural, animate)
    }

    override fun layoutId(): Int = LayoutIds.fragment_wrap_content_pager

    final override fun selectPage(page: ScreenType) {
        if (isAttached)
            super.selectPage(page)
        else
            pendingPage = page
    }

    override fun getCount(): Int = pages.size

    /**
     * The firstPage argument is ignored. The starting page comes from the arguments key first_page
     * and defaults to -1 when the key or the arguments bundle is absent.
     */
    final override fun restorePages(savedInstanceState: Bundle?, firstPage: Int) {
        setupPages(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun pagerAdapter() = viewPager().adapter!!

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the pages only after the base class has handled the configuration change.
        reloadPages()
    }

    override fun onResume() {
        super.onResume()
        if (!recreated)
            initPager()
        // This runs only when recreated is false. The callback waits for a layout pass and then
        // jumps without animation. If both pending values are set, the index is applied and
        // cleared, while pendingPage is left as it was.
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

    override fun onViewReady(savedInstanceState: Bundle?) {
        setupPager(savedInstanceState)

        // The root view and the pager get the same backgroundColor, and the tab elevation is
        // zeroed so the tab bar casts no shadow.
        val bgColor = backgroundColor()
        getView()?.setBackgroundColor(bgColor)
        viewPager().setBackgroundColor(bgColor)
        tabLayout()?.elevation = 0f
    }

    override fun setDialogLayout(dialog: Dialog) {
        dialog.window?.run {
            // Width fills the screen and height wraps the content.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onPageFragmentReady(pageIndex: Int, page: ScreenType, fragment: ScreenFragment) {
        super.onPageFragmentReady(pageIndex, page, fragment)
    }

    final override fun addPageWithTitle(page: ScreenType, title: String, iconId: Int, descriptionId: Int, tag: String?, position: Int) {
        super.addPageWithTitle(page, title, iconId, descriptionId, tag, position)
    }

    fun <T : View> getChildView(id: Int): T? {
        if (viewCache == null)
            viewCache = hashMapOf()

        // Only found views are cached. On a miss the function itself returns null without adding
        // an entry, so a later call searches again. Clearing the map in onDestroyView stops a new
        // view hierarchy from receiving views of the old one.
        return viewCache!!.getOrPut(id) { getView()?.findViewById(id) ?: return null } as T?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    override fun pagerType() = 1

    override fun isChildScrollable() = false

    final override fun asFragment(): Fragment = this

    final override fun toolbarActivity(): ToolbarActivity? = null

    /**
     * Pending tab hiding has no effect in this dialog.
     */
    final override fun setPendingTabsHidden(hidden: Boolean) = Unit
}
