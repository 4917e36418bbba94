package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.dorderio.app.model.Event
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.PagerFragmentAdapter
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.tabs.TabLayout

/**
 * A pager screen whose pages are prepared by the subclass before they are created
 * ([prepareFragment]: their arguments), opened in a [mode] ("mode" extra) and on a [targetPage]
 * ("first_page" extra). [onSetupView] runs once the pages exist.
 */
abstract class PersistentPagerActivity : PagerActivity() {
    @JvmField var mode: String? = null
    @JvmField var targetPage = -1
    /** The page screens by position (as the pager created them). */
    @JvmField val pageFragments: SparseArray<ScreenFragment> = screenFragments

    open fun setTargetPage(targetPage: Int) {
        this.targetPage = targetPage
    }

    /** Tabs fixed to this many columns; 0 lets them scroll. */
    open fun getFixedTabCount(): Int = 0

    fun getFirstIndexOf(page: ScreenType): Int = pages.indexOf(page)

    open fun onSetupView(bundle: Bundle?) {}

    open fun prepareFragment(position: Int, page: ScreenType, pageFragment: ScreenFragment) {}

    open fun getPageTitleRes(position: Int, page: ScreenType): Int = 0

    open fun findViewCached(id: Int): View? = findViewById(id)

    open fun onEventMainThread(event: Event) {}

    override val tabMode: Int get() = if (getFixedTabCount() > 0) TabLayout.MODE_FIXED else super.tabMode

    override fun onCreate(savedInstanceState: Bundle?) {
        mode = intent.getStringExtra("mode")
        setTargetPage(intent.getIntExtra("first_page", -1))
        super.onCreate(savedInstanceState)
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        onSetupView(savedInstanceState)
    }

    override fun createPagerAdapter(): PagerAdapter = object : PagerFragmentAdapter(this) {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = pages[position]
            val tag = "pager:${container.id}:$position:$page"
            if (supportFragmentManager.findFragmentByTag(tag) == null) {
                val fragment = page.create() as ScreenFragment
                prepareFragment(position, page, fragment)
                supportFragmentManager.beginTransaction().add(container.id, fragment, tag).commitNowAllowingStateLoss()
            }
            return super.instantiateItem(container, position)
        }
    }
}
