package com.dorderio.core.activity

import android.os.Bundle
import android.util.SparseArray
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.PagerFragmentAdapter
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R

/**
 * The launcher's base: a full-screen activity without toolbar whose layout ([layoutResource])
 * may hold a pager of tour pages (R.id.vp). [initViews] sets the views up, [fillPager] fills the
 * pager (or, for a signed-in user, moves on) once the views exist. The pager's pages are the screens
 * that [loadPages] adds, each told its index among them ("page_index").
 */
abstract class TourActivity : ToolbarActivity(), Pager {
    override val screenFragments = SparseArray<ScreenFragment>()
    override val pages = mutableListOf<ScreenType>()
    override var currentPage = 0
    override val titles = mutableListOf<String>()
    override val pageIds = mutableListOf<Int>()
    override val pageIconIds = mutableListOf<Int>()
    override val pageDescriptions = mutableListOf<String>()

    override fun viewPager(): ViewPager = pager!!
    override fun tabLayout() = null
    override fun createAdapter(): PagerAdapter = PagerFragmentAdapter(this)
    override fun canSwipeBack() = super<ToolbarActivity>.canSwipeBack() || super<Pager>.canSwipeBack()
    override fun setUpPage(position: Int, page: ScreenType, pageFragment: ScreenFragment) {
        pageFragment.arguments = (pageFragment.arguments ?: Bundle()).apply { putInt("page_index", position) }
    }

    /** The activity's layout. */
    open val layoutResource: Int get() = 0

    override val layoutId: Int get() = layoutResource

    override val isToolbarEnabled: Boolean get() = false

    /** The tour pager, when the layout has one. */
    val pager: ViewPager? get() = findViewById(R.id.vp)

    /** Whether a sign-in is waiting to complete. */
    open val hasPendingLogin: Boolean get() = false

    /** Whether the app can only be used signed in. */
    open val isLoginRequired: Boolean get() = true

    /** Whether the sign-in controls are shown. */
    open val shouldShowLogin: Boolean get() = true

    /** Sets the views up. */
    open fun initViews(savedInstanceState: Bundle?) {}

    /** Fills the tour pager (or moves past it). */
    open fun fillPager() {}

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        initViews(savedInstanceState)
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        if (pager != null) initPages(savedInstanceState)
        fillPager()
    }
}
