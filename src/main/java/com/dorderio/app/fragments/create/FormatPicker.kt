package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.UtilsKt
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentUtils
import com.dorderio.core.util.Search
import com.dorderio.core.util.SearchMatcher
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import config.ApiEndpoint
import config.AppStrings
import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap

// What the format picker (Create, Formats, SearchableTemplates) calls around its pager and data.

val Pager.count: Int get() = getCount()

val Pager.mSparseFragments get() = screenFragments

val Create.tabs: TabLayout? get() = tabLayout()

/** Page changes from code scroll (or jump, when [smooth] is false). */
fun Create.setSmoothScroll(smooth: Boolean) {
    smoothScrolls[this] = smooth
}

private val smoothScrolls = WeakHashMap<Create, Boolean>()

/** Swiping is kept within pages [pageMin]..[pageMax] (tabs still reach every page). */
private val swipeRanges = WeakHashMap<ViewPager, IntArray>()

var ViewPager.pageMin: Int
    get() = swipeRanges[this]?.get(0) ?: 0
    set(value) { swipeRange()[0] = value }

var ViewPager.pageMax: Int
    get() = swipeRanges[this]?.get(1) ?: Int.MAX_VALUE
    set(value) { swipeRange()[1] = value }

private fun ViewPager.swipeRange(): IntArray = swipeRanges.getOrPut(this) {
    intArrayOf(0, Int.MAX_VALUE).also { range ->
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // From the start of a drag until the pager is idle: only a swipe is held above the minimum
            private var swiping = false
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) swiping = true
                else if (state == ViewPager.SCROLL_STATE_IDLE) swiping = false
            }
            override fun onPageSelected(position: Int) {
                if (position > range[1] && currentItem != range[1]) setCurrentItem(range[1], false)
                else if (swiping && position < range[0] && currentItem != range[0]) setCurrentItem(range[0], false)
            }
        })
    }
}

/** Adds a page titled [title] (an icon-only tab with [iconId]); [testKey] names its tab for tests. */
fun Pager.addPage(page: com.dorderio.core.base.ScreenType, title: String = "", iconId: Int = 0, testKey: String? = null, position: Int = -1) =
    addPageWithTitle(page, title, iconId, 0, testKey, position)

fun Pager.addPageWithTitle(page: com.dorderio.core.base.ScreenType, titleRes: Int, testKey: String?) =
    addPageWithTitle(page, (this as? Fragment)?.getString(titleRes).orEmpty(), 0, 0, testKey, -1)

/** Shows the categories and formats matching [query] as the pages. */
fun Create.searchPager(query: String) {
    searchQuery = query
    reloadPages(true, false)
}

fun Create.restoreSearch(args: Bundle?, savedInstanceState: Bundle?) {
    (savedInstanceState ?: args)?.getString("search_query")?.let { searchQuery = it }
}

fun Create.saveSearch(outState: Bundle) = outState.putString("search_query", searchQuery)

/** A refresh that changed nothing is over. */
fun Create.finishRefresh() = setProgressVisibility(View.GONE)

fun ScreenFragment.screenSize(): Point = screenSize

/** The text contains every word of [query] (case-insensitive). */
fun String.matches(query: String): Boolean = SearchMatcher.matches(this, query, false)

fun String.matchesSearch(query: String): Boolean = matches(query)

/** Micro apps whose designs may be ordered as prints. */
fun MicroApp.allowsPrinting(): Boolean = this != MicroApp.WATT

/** Formats that have templates (other formats start from photo grids). */
class TemplateFormats(val keys: List<String>?) {
    val keyList: List<String> get() = keys.orEmpty()
}

val AppStrings.templateFormats: TemplateFormats
    get() = TemplateFormats(
        com.dorderio.app.Dorderio.config?.optJSONArray("template_formats")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: Cache.formats.filter { it.template != null }.map { it.key }
    )

fun FragmentUtils.getIndex(fragment: Fragment): Int = fragment.arguments?.getInt("index", -1) ?: -1

fun FragmentUtils.setIndex(fragment: Fragment, index: Int) = args(fragment).putInt("index", index)

/** The key of what the screen shows (a category for the Formats page). */
fun FragmentUtils.setItemKey(fragment: Fragment, key: String) = args(fragment).putString("itemKey", key)

fun ToolbarActivity.isSearchOpen(): Boolean = (this as? Search)?.isSearchOpen == true

fun ToolbarActivity.closeSearch(clear: Boolean) {
    (this as? Search)?.let { search ->
        if (clear) search.searchText = ""
        search.searchAction?.collapseActionView()
    }
}

val ToolbarActivity.isForeground: Boolean
    get() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

fun Search.currentQuery(): String = searchText

/**
 * Fetches the format catalog of [company] ("dorderio": also the full catalog) into the cache;
 * [callback] gets whether it worked and whether the formats changed. A failed [voluntary] refresh
 * keeps the cached formats, as does any failure.
 */
fun UtilsKt.fetchFormats(context: Context?, company: String, voluntary: Boolean, callback: (Boolean, Boolean) -> Unit) {
    FirestarterK<Any>(context, "brand/companies/$company/formats", env = ApiEndpoint.current.apiUrl()) { result ->
        val array = result.result as? JSONArray
        if (array == null) return@FirestarterK callback(false, false)
        val list = (0 until array.length()).map { Gson().fromJson(array.getJSONObject(it).toString(), LayoutFormat::class.java) }
        val changed = Cache.formats.toList() != list
        synchronized(Cache.formats) { Cache.formats.clear(); Cache.formats.addAll(list) }
        // The user's own sizes stay the catalog's first ("Custom") category.
        com.dorderio.app.Dorderio.formatsRepository.updateFormatGroups(listOfNotNull(com.dorderio.app.utilities.getCustomFormats().takeIf { it.isNotEmpty() }
            ?.let { com.dorderio.app.utilities.createCustomFormatGroup(it) }))
        Cache.cachedFormats = list
        Cache.formatsCache = array
        // The "dorderio" company's catalog is also the full one.
        if (company == "dorderio") {
            synchronized(Cache.defaultFormats) { Cache.defaultFormats.clear(); Cache.defaultFormats.addAll(list) }
            Cache.cachedDefaultFormats = list
        }
        callback(true, changed)
    }
}

/** Fetches what the pickers need besides formats (the user's configuration), then runs [then]. */
fun UtilsKt.fetchMissingData(activity: Activity, then: () -> Unit) {
    if (Cache.userConfig != null) return then()
    FirestarterK<Any>(activity, "business/users/me") { result ->
        (result.result as? JSONObject)?.let { Cache.userConfig = it.optJSONObject("config") ?: it }
        then()
    }
}

/** Fetches the print products (for printable formats), then runs [then] once they came. */
fun UtilsKt.fetchPrintProducts(activity: Activity, then: () -> Unit) {
    FirestarterK<Any>(activity, "print/products", env = ApiEndpoint.current.apiUrl()) { result ->
        (result.result as? JSONArray)?.let { a ->
            synchronized(Cache.printProducts) { Cache.printProducts.clear(); (0 until a.length()).forEach { Cache.printProducts += a.getJSONObject(it) } }
            then()
        }
    }
}

/** Fetches the paper sizes printable formats offer, then runs [then]. */
fun UtilsKt.fetchPaperSizes(context: Context?, then: (() -> Unit)?) {
    FirestarterK<Any>(context, "print/papersizes", env = ApiEndpoint.current.apiUrl()) { result ->
        (result.result as? JSONArray)?.let { a ->
            val sizes = (0 until a.length()).map { Gson().fromJson(a.getJSONObject(it).toString(), LayoutFormat::class.java) }
            synchronized(Cache.paperSizes) { Cache.paperSizes.clear(); Cache.paperSizes += sizes }
        }
        then?.invoke()
    }
}

/** Opens the app's main screen ([mode] 1: its create tab) with [extras]. */
fun UtilsKt.openApp(activity: Activity, mode: Int, extras: Array<Pair<String, String>>, flags: Int?) {
    val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    intent.putExtra("argOpenMode", mode)
    flags?.let { intent.addFlags(it) }
    activity.startActivity(intent)
}

/** A screen that needs a session closes once the session is gone. */
fun UtilsKt.checkAppState(activity: Activity) {
    if (!isLoggedIn()) activity.finish()
}

fun UtilsKt.handleEvent(activity: ToolbarActivity, event: Event) = com.dorderio.app.utilities.handleEvent(activity, event)

/** A category's id: its key ("ALL", "PRINTABLE_FORMATS" ... or the format's). */
val com.dorderio.app.model.FormatCategory.id: String get() = (this as? formats.Format)?.key ?: title

/** The screen fills its activity (it is no page of a pager). */
val ScreenFragment.isFullScreen: Boolean get() = parentFragment == null

/** The screen's app bar is collapsed (scrolled away). */
val ScreenFragment.isCollapsed: Boolean get() = ((activity as? ToolbarActivity)?.appBarOffset ?: 0) != 0

/** The toolbar's search field of the screen's activity, once its search is set up. */
val ScreenFragment.searchView: View? get() = (activity as? Search)?.searchView

fun Search.findSearchView(): View? = searchView

/** How long the search waits after typing before it runs. */
const val searchDelayMs = 300L

val com.dorderio.core.base.ScreenType.analyticsName: String get() = name.lowercase().replace('_', ' ')

fun Pager.canRefresh(): Boolean = (this as? Fragment)?.isAdded != false

val com.dorderio.app.Dorderio.Companion.repository: com.dorderio.app.model.FormatsRepository get() = com.dorderio.app.Dorderio.formatsRepository
