package com.dorderio.core.fragment

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.dorderio.core.base.Pager

/**
 * Pages of a [Pager] as screen fragments: each page's screen is created from its ScreenType the
 * first time the ViewPager asks for it, added to the pager view with the host's fragment manager
 * (a fragment host's child manager, an activity's support manager), kept in screenFragments and
 * announced with onPageFragmentReady. A page the ViewPager drops is removed again.
 */
open class PagerFragmentAdapter(val pager: Pager) : PagerAdapter() {

    private val fragmentManager: FragmentManager
        get() = pager.asFragment()?.childFragmentManager
            ?: (pager as? FragmentActivity)?.supportFragmentManager
            ?: pager.toolbarActivity()!!.supportFragmentManager

    private fun tagOf(containerId: Int, position: Int) = "pager:$containerId:$position:${pager.pages[position]}"

    override fun getCount(): Int = pager.pages.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fm = fragmentManager
        val tag = tagOf(container.id, position)
        val page = pager.pages[position]
        var fragment = fm.findFragmentByTag(tag) as? ScreenFragment
        if (fragment == null) {
            fragment = page.create() as ScreenFragment
            pager.setupPageFragment(position, page, fragment)
            fm.beginTransaction().add(container.id, fragment, tag).commitNowAllowingStateLoss()
        }
        pager.screenFragments.put(position, fragment)
        pager.onPageFragmentReady(position, page, fragment)
        return fragment
    }

    /** Removes the pages' screens the host still keeps (also those of a view since rebuilt), so that the pages are created anew. */
    fun removePages() {
        val kept = fragmentManager.fragments.filter { it.tag?.startsWith("pager:${pager.viewPager().id}:") == true }
        pager.screenFragments.clear()
        fragmentManager.beginTransaction().apply { kept.forEach { remove(it) } }.commitNowAllowingStateLoss()
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val fragment = item as Fragment
        if (pager.screenFragments.get(position) === fragment) pager.screenFragments.remove(position)
        fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = (item as Fragment).view === view

    override fun getItemPosition(item: Any): Int {
        val index = (0 until pager.screenFragments.size()).firstOrNull { pager.screenFragments.valueAt(it) === item }
        return if (index == null) POSITION_NONE else pager.screenFragments.keyAt(index)
    }

    override fun getPageTitle(position: Int): CharSequence? = pager.titles.getOrNull(position)
}
