package com.dorderio.core.fragment

import android.os.Bundle
import android.util.SparseArray
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.menus.R
import com.google.android.material.tabs.TabLayout
import com.dorderio.core.base.ScreenType

/**
 * A screen that pages through other screens: its layout holds a ViewPager (R.id.vp) and an
 * optional TabLayout (R.id.tl); [fillPager] adds the pages, [firstPage] is shown first.
 */
abstract class PagerFragment : ScreenFragment(), Pager {

    final override val screenFragments = SparseArray<ScreenFragment>()
    final override val pages: MutableList<ScreenType> = mutableListOf()
    final override val titles: MutableList<String> = mutableListOf()
    final override val pageIds: MutableList<Int> = mutableListOf()
    final override val pageIconIds: MutableList<Int> = mutableListOf()
    final override val pageDescriptions: MutableList<String> = mutableListOf()
    override var currentPage = 0

    /** Index of the page shown when the pager is set up. */
    open var firstPage = 0

    /** Whether this pager is the activity's main screen; a nested one is not. */
    open val isMainScreen: Boolean get() = true
    /** Layout of the page indicator; 0: the tabs. */
    open val indicatorLayoutId: Int get() = 0
    /** Set the pages up only once the view is laid out (pages sized from the pager's width). */
    open val loadPagerAfterLayout: Boolean get() = false

    override fun layoutId() = R.layout.fragment_pager

    /** Adds the pages (addPage). */
    abstract fun fillPager()

    override fun addPages() = fillPager()

    override fun viewPager(): ViewPager = getCachedView(R.id.vp) as ViewPager

    override fun tabLayout(): TabLayout? = getCachedView(R.id.tl) as? TabLayout

    override fun pagerAdapter(): PagerAdapter = viewPager().adapter!!

    override fun createAdapter(): PagerAdapter = PagerFragmentAdapter(this)

    override fun toolbarActivity(): ToolbarActivity? = super<ScreenFragment>.toolbarActivity()

    override fun asFragment() = this

    override fun setupPager(savedInstanceState: Bundle?) = setupPages(savedInstanceState, firstPage)

    override fun onViewReady(savedInstanceState: Bundle?) = if (loadPagerAfterLayout) requireView().post { if (view != null) setupPager(savedInstanceState) }.let {} else setupPager(savedInstanceState)

    override fun onResume() {
        super.onResume()
        if (!recreated) initPager()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (view != null) saveState(outState)
    }
}
