/*
 * Runs the brand assets screen as a pager with four pages (kit, texts, images, icons) and tracks
 * whether company or user assets are being managed. The context starts from usesCompanyAssets().
 * onCreate may replace it from the argBrandKitContext argument. setupPageFragment then copies it
 * into each page's arguments, along with the current search query. A search runs through
 * searchPager only when the query is submitted or cleared, and the list-search methods return
 * null. A click on the context label goes to a listener that is given this fragment.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.Analytics
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.canSwitchAssets
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.setUsesCompanyAssets
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.usesCompanyAssets
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.trackingName
import com.dorderio.menus.R
import com.dorderio.core.util.SearchListener
import com.dorderio.core.util.args as argumentsOf
import com.dorderio.core.util.toolbarActivity as toolbarActivityOf
import kotlinx.android.synthetic.main.fragment_brand_assets.bContext
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.appBarElevation
import com.dorderio.core.base.backgroundColor

class BrandAssets : PagerScreenFragment(), SearchListener {
    override val screen = Screen.BRAND_ASSETS
    override val isSearchable = false
    /**
     * This default holds until arguments are read; onCreate or the context callback can replace it
     * later.
     */
    var brandKitContext: BrandKitContext = if (usesCompanyAssets()) BrandKitContext.MANAGE_COMPANY_ASSETS else BrandKitContext.MANAGE_USER_ASSETS

    override fun addPages() {
        // Each page key comes from brandKit.button.key. The kit page passes its screen type, and
        // the other pages pass their asset type name.
        addPage(Screen.BRAND_KIT, R.string.brand_kit, key = brandKit.button.key(Screen.BRAND_KIT.type))
        addPage(Screen.BRAND_KIT_TEXTS, R.string.smart_text, key = brandKit.button.key(BrandKitAssetType.TEXT.typeName))
        addPage(Screen.BRAND_KIT_IMAGES, R.string.images, key = brandKit.button.key(BrandKitAssetType.IMAGE.typeName))
        addPage(Screen.BRAND_KIT_ICONS, R.string.elements, key = brandKit.button.key(BrandKitAssetType.ICON.typeName))
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        updateElevation(false)

        if (brandKitContext.needsBackground)
            contentView().setBackgroundColor(backgroundColor(this))

        bContext?.setText(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)

        bContext?.setOnClickListener(BrandAssetsOnClickListener(this))
    }

    override fun updateElevation(usePxForOffset: Boolean): Boolean =
            super.updateElevation(usePxForOffset).also {
                if (it) {
                    (bContext?.parent as? View)?.elevation = if (usePxForOffset) appBarElevation() else 0f
                }
            }

    override fun getSubmitType(completion: Any?): Search.Submit {
        return Search.Submit.SUGGESTION
    }

    override var searchQuery = ""

    /**
     * Without asset switching the base layout is used; with it, fixed tabs choose their own
     * layout.
     */
    override fun layoutId() = when {
        !canSwitchAssets() -> super.layoutId()
        useFixedTabs() -> R.layout.fragment_brand_assets_fixed_tabs
        else -> R.layout.fragment_brand_assets
    }

    override fun onSearchSubmit(query: String) =
        onQueryTextSubmit(query)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The query is restored from arguments or saved state before the context argument is read.
        restoreSearch(arguments, savedInstanceState)

        val args = arguments

        if (args != null) {
            if (args.containsKey("argBrandKitContext")) {
                // The stored int must be a valid ordinal of BrandKitContext.values(); the chosen
                // context is also recorded through setUsesCompanyAssets.
                brandKitContext = BrandKitContext.values()[argumentsOf(this).getInt("argBrandKitContext")]
                setUsesCompanyAssets(brandKitContext.isCompany)
            }
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        toolbarActivityOf(this)?.let { activity ->
            handleEvent(activity, event)
        }
    }

    override fun onPageSelected(position: Int) {
        // Selecting the position equal to pageLimit is not tracked; any other switch records the
        // page's tracking name.
        if (position != pageLimit)
            Analytics.track("Switched brand tab", mapOf("tab" to trackingName(pages[position].name)))

        super.onPageSelected(position)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSearch(outState)
    }

    override fun onQueryTextSubmit(query: String): Boolean = searchPager(query)

    // Typing does not search; a search cleared (or closed) shows every page unfiltered again
    override fun onQueryTextChange(newText: String): Boolean = newText.isEmpty() && searchQuery.isNotEmpty() && searchPager(newText)

    override fun onMenuItemActionExpand(item: MenuItem?) = true

    override fun onMenuItemActionCollapse(item: MenuItem?) = true

    /** Back goes to the shown page first (a page inside a folder leaves it) */
    override fun onBackPressed() = currentPageFragment?.onBackPressed() == true

    override fun onSearchCleared(query: String?) {}

    override fun searchArray(query: String): Array<Any>? = null

    override fun searchList(query: String): List<Any>? = null

    override fun setupPageFragment(position: Int, page: ScreenType, pageFragment: ScreenFragment) {
        // When this fragment has no arguments, the page receives neither the context nor the
        // query.
        arguments?.let {
            argumentsOf(pageFragment).putAll(it)
            // A page gets the context unchanged only if appliesToPages is true; otherwise
            // isCompany narrows it, so a company context that does not apply gives
            // MANAGE_COMPANY_ASSETS.
            argumentsOf(pageFragment).putInt("argBrandKitContext", (when {
                brandKitContext.appliesToPages -> brandKitContext
                brandKitContext.isCompany -> BrandKitContext.MANAGE_COMPANY_ASSETS
                else -> BrandKitContext.MANAGE_USER_ASSETS
            }).ordinal)
            argumentsOf(pageFragment).putString("search_query", searchQuery)
        }
    }

    override val delayMillis = 200L

}
