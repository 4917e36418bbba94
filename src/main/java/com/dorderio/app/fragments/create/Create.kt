/*
 * Shows a paged template picker in which each tab after up to two header pages is a format
 * category or a single format, taken from the cached catalog and refreshed from the network when
 * the cache is stale or incomplete. onCreate reads the arguments and loadPages decides between the
 * cache and a fetch. fillPagerFromCache collects the source list, and filterPager turns it into
 * pages and picks the opening tab. setUpPage then hands each page fragment its format, flow,
 * project and restrictions. Pages and filteredFormats stay index-aligned, offset by
 * getHeaderCount, so every method that maps a tab position to a format subtracts that count. The
 * search callbacks build suggestions from allFormats, select the matching tab, or replace the
 * screen with an all-templates search.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.fragments.Templates
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.CookiesKt
import com.dorderio.app.utilities.SupportFacade as SupportKt
import com.dorderio.app.utilities.UsageKt
import com.dorderio.app.utilities.UtilsKt
import com.dorderio.app.utilities.getPrintableFormats
import com.dorderio.app.utilities.test.create
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.UiKt
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.AppCompatDialogsKt
import com.dorderio.core.util.HelpersKt
import com.dorderio.core.util.Search
import com.dorderio.core.util.ToasterKt
import com.dorderio.menus.R
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import common.FormatConfig
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dimenPx as dimenOf
import com.dorderio.core.base.formatString as formattedStringOf
import com.dorderio.core.base.set as savePref
import com.dorderio.core.base.resString as stringOf
import common.textOf
import de.greenrobot.event.EventBus
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.createIntent as intentOf
import kotlinx.android.synthetic.main.fragment_create.*
import com.dorderio.core.util.Logger
import com.dorderio.app.EventParams as paramsOf
import formats.Format as Format2
import com.dorderio.app.model.LayoutFormat
import org.json.JSONObject
import search.SearchSuggestions
import com.dorderio.app.utilities.Analytics
import config.AppStrings
import com.dorderio.core.util.FragmentUtils
import com.dorderio.core.util.SearchListener

/**
 * Page positions are laid out as the header pages (settings, then personalized) followed by
 * filteredFormats in order, with an optional add-your-own-format page appended last.
 */
class Create : PagerScreenFragment(), SearchListener {

    /**
     * Copied as JSON into every format page's arguments and into the all-templates search screen.
     */
    private var project: Project? = null
    /**
     * Parsed from the arguments and passed on as a string to each format page.
     */
    private var restrictions: JSONObject? = null
    /**
     * Either a numeric format id or a format key; filterPager accepts both, and it is cleared once
     * a page or a redirect has taken it.
     */
    var formatToOpen: String? = null
    /**
     * Switches the source list to the default catalog (when the full catalog is available) and
     * changes which header pages and printables appear.
     */
    private var showAll = false
    /**
     * Set after a successful fetch so that the next shouldRefresh call returns false once, which
     * stops the reload that follows from fetching again.
     */
    private var skipRefresh = false
    /**
     * Stays true after the first successful fetch and keeps onQueryTextSubmit from starting
     * another one.
     */
    private var hasRefreshed = false
    /**
     * Set by the MORE_FORMATS suggestion to lift the suggestion cap, and reset when the search
     * action view collapses.
     */
    private var moreFormatsShown = false

    override val screen = Screen.CREATE
    /**
     * Reads add the header count to the stored value, so callers store a filteredFormats index and
     * read back a pager position; with two header pages, storing 3 reads back as 5.
     */
    override var currentPage2: Int = currentPage
        get() = getHeaderCount() + field
    /**
     * allFormats holds every category for the current mode. filteredFormats holds only those that
     * became pages, in page order, so entry i is page getHeaderCount() + i.
     */
    private val allFormats = mutableListOf<Format2>()
    private val filteredFormats = mutableListOf<Format2>()

    var pickTemplateFlow = PickTemplateFlow.CREATE

    /**
     * Index in filteredFormats of the page holding formatToOpen, or -1; setUpPage consumes it and
     * resets it.
     */
    private var formatToOpenIndex = -1
    /**
     * The last text typed, used by the delayed analytics check and by the SEARCH_CURRENT_FORMAT
     * suggestion.
     */
    private var latestQuery = ""
    override var searchQuery = ""

    override val layoutId get() = R.layout.fragment_create

    override fun deleteSearchQuery(): Boolean = false

    override fun tabSelectionDelay(): Long = 200L

    /**
     * True for a restricted user left with exactly one format and no header pages; updateTabs then
     * hides the tab strip.
     */
    override fun isSearchView() = UsageKt.isRestrictedUser() && allFormats.size == 1 && getHeaderCount() == 0

    /**
     * Bounds the pager only when the settings page exists, since this condition matches the
     * settings term of getHeaderCount.
     */
    override fun onPagesReady(changed: Boolean, smooth: Boolean) {
        super.onPagesReady(changed, smooth)

        if (!UsageKt.hidesFormatSettings() && count > 0 &&
            (!UsageKt.isRestrictedUser() || UsageKt.canManageFormats() && (!UsageKt.hasFullCatalog() || !showAll))
        ) {
            vp?.run {
                // In this case filterPager has appended the add-your-own-format page at index
                // count - 1, so count - 2 stops before it; otherwise there is no upper bound.
                val startFrom = if (!UsageKt.hasCampaigns() && !UsageKt.hasFullCatalog()) count - 2 else Int.MAX_VALUE

                // Position 0 is the settings page inserted by filterPager, so the range starts at
                // 1.
                pageMin = 1
                pageMax = startFrom
            }
        }
    }

    /**
     * Uses the same condition under which getSuggestionsList offers SEARCH_ALL and searchAll opens
     * the all-templates screen.
     */
    override fun canSearchAll() = showAll || !UsageKt.isRestrictedUser() || UsageKt.hasFullCatalog()

    /**
     * Counts the header pages that filterPager inserts: 1 for settings under the same condition it
     * uses, plus 1 for placeholders unless showAll is set. For an unrestricted user with
     * placeholders and showAll false this gives 2.
     */
    private fun getHeaderCount() =
        (if (!UsageKt.hidesFormatSettings() && (!UsageKt.isRestrictedUser() || (UsageKt.canManageFormats() && (!UsageKt.hasFullCatalog() || !showAll)))) 1 else 0) +
                (if (!UsageKt.hasPlaceholders() || showAll) 0 else 1)

    override fun updateTabs() {
        super.updateTabs()

        tabs?.visibility = if (isSearchView()) View.GONE else View.VISIBLE
    }

    /**
     * voluntaryRefresh is true when the cache is already usable; shouldRefresh also consumes a
     * pending skipRefresh here.
     */
    override fun refresh() = refreshFromNetwork(!shouldRefresh())

    /**
     * When voluntaryRefresh is false, the pages are waiting on this fetch, so failures have to
     * bring back the refresh button.
     */
    private fun refreshFromNetwork(voluntaryRefresh: Boolean) {
        // Offline, the refresh button appears only if the pages need data and none are loaded yet.
        if (UsageKt.isOffline(lifecycleActivity)) {
            if (!voluntaryRefresh && allFormats.isEmpty())
                bRefresh?.visibility = View.VISIBLE

            return
        }

        setProgressVisibility(View.VISIBLE)
        bRefresh?.visibility = View.GONE

        // showAll with the full catalog fetches the fixed catalog key; otherwise the company's own
        // key is used.
        UtilsKt.fetchFormats(
            lifecycleActivity,
            if (showAll && UsageKt.hasFullCatalog()) "dorderio" else UsageKt.companyKey(),
            voluntaryRefresh
        ) { success, changed ->
            if (success) {
                skipRefresh = true
                hasRefreshed = true
            }

            // When the user configuration is still missing, it is fetched first and the pages are
            // handled only after that.
            if (success && Cache.userConfig == null)
                lifecycleActivity?.let { UtilsKt.fetchMissingData(it) { onRefreshed(voluntaryRefresh, changed, success) } }
            else onRefreshed(voluntaryRefresh, changed, success)
        }
    }

    /**
     * A voluntary refresh updates pages that are already shown. A non-voluntary success loads the
     * remaining data and then rebuilds the pages. A non-voluntary failure brings back the refresh
     * button.
     */
    private fun onRefreshed(voluntaryRefresh: Boolean, changed: Boolean, success: Boolean) {
        if (voluntaryRefresh) {
            setProgressVisibility(View.GONE)

            if (changed) {
                // The fetched data changed, so the pager bounds are set again; the empty-pager
                // check is posted so it runs after the pages update.
                onPagesReady(true, false)

                if (success)
                    UiKt.post {
                        checkHasFormats()
                    }
            } else {
                // Nothing is cached and nothing changed: campaign users get the empty-campaign
                // handling, others get a contact-support dialog.
                if (allFormats.isEmpty()) {
                    bRefresh?.visibility = View.VISIBLE

                    if (UsageKt.hasCampaigns())
                        checkHasFormats()
                    else
                        lifecycleActivity?.let { SupportKt.showContactErrorDialog(it, "no_format_categories") }
                }

                finishRefresh()
            }
        } else if (success) {
            lifecycleActivity?.let { UtilsKt.fetchMissingData(it) { reloadPages(true) } }
        } else {
            setProgressVisibility(View.GONE)
            bRefresh?.visibility = View.VISIBLE
        }

        // Printable formats need print products. A micro app that disallows printing blocks the
        // fetch unless showAll is set.
        if (success && UsageKt.supportsPrinting()) {
            if (!showAll) {
                val microApp = CookiesKt.microApp
                if (microApp != null && !microApp.allowsPrinting())
                    return
            }

            if (showAll || !UsageKt.isRestrictedUser()) {
                fun printableFormatKeys(): List<String> = AppStrings.templateFormats.keyList

                val keys = printableFormatKeys()
                lifecycleActivity?.let {
                    UtilsKt.fetchPrintProducts(it) {
                        // The pages are built anew with the printable formats in, from what is fetched.
                        if (success && keys.isNotEmpty()) {
                            // The rebuilt pages include the printable category, and skipRefresh
                            // stops the next shouldRefresh call from asking for another fetch.
                            skipRefresh = true
                            reloadPages(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the pager ended up with no pages.
     */
    private fun checkHasFormats() {
        if (count == 0) {
            // An active search query may have filtered everything out, so the pages are rebuilt
            // unfiltered.
            if (searchQuery.isNotEmpty()) {
                filterPager("")
            } else {
                // Formats exist but the user's settings disabled them all, so every category and
                // format is enabled again. These are the same objects that the Cache lists hold,
                // and the pages are then reloaded.
                if (allFormats.isNotEmpty()) {
                    ToasterKt.toast(this, R.string.format_settings_override)

                    for (d in allFormats) {
                        d.enabled = true

                        for (k in d.formats)
                            k.enabled = true
                    }

                    loadPages()
                } else {
                    bRefresh?.visibility = View.VISIBLE

                    // With nothing to show, campaign users get a message that depends on whether
                    // they may manage campaigns, with a fixed fallback name when no company is
                    // known.
                    if (UsageKt.hasCampaigns()) {
                        AppCompatDialogsKt.showDialog(
                            AppCompatDialogsKt.alert(
                                this,
                                if (UtilsKt.hasPermission("campaigns_manage"))
                                    stringOf(R.string.there_are_no_campaigns_live_yet_you_can_create_campaigns_with_your_own_templates_etc)
                                else
                                    formattedStringOf(
                                        R.string.there_are_no_campaigns_available_yet_s_is_working_on_getting_their_templates_ready_etc,
                                        UsageKt.company()?.name ?: "Acme Studio"
                                    ),
                                null
                            ) { }
                        )
                    } else
                        lifecycleActivity?.let { SupportKt.showContactErrorDialog(it, "no_format_categories") }
                }
            }
        }
    }

    /**
     * Rebuilds allFormats from the cache and turns it into pages. A requested format that no page
     * holds is then sent elsewhere.
     */
    private fun fillPagerFromCache() {
        setProgressVisibility(View.GONE)
        bRefresh?.visibility = View.GONE

        filteredFormats.clear()

        allFormats.run {
            clear()
            addAll(
                when {
                    // A restricted user without format management sees only enabled categories;
                    // showAll with the full catalog uses the default catalog; every other case
                    // uses the company formats.
                    UsageKt.isRestrictedUser() && !showAll && !UsageKt.canManageFormats() ->
                        Cache.formats.asSequence().filter { it.enabled }.toList()

                    showAll && UsageKt.hasFullCatalog() -> Cache.defaultFormats
                    else -> Cache.formats
                }
            )
            // The user's own sizes are a category of their own (a tab per size), before the catalog's.
            com.dorderio.app.Dorderio.formatsRepository.customCategory?.let { add(0, it) }

            // The printable category is inserted at index 0 after the custom category, so the
            // final order is printables, custom, then the catalog.
            if (UsageKt.supportsPrinting() && (showAll || !UsageKt.isRestrictedUser())) {
                if (any { it.printable }) {
                    add(0, getPrintableFormats())
                }
            }
        }

        // A single-format search view has no tabs to filter, so an open search is closed.
        if (isSearchView() && FragmentUtils.toolbarActivity(this)?.isSearchOpen() == true)
            FragmentUtils.toolbarActivity(this)?.closeSearch(true)

        filterPager(searchQuery)

        // formatToOpen was not found on any page. In the create flow, a restricted user gets it
        // through the activity intent and the MORE drawer item, a campaign user gets the other
        // app, and everyone else gets a toast.
        if (formatToOpen != null && formatToOpenIndex < 0) {
            if (pickTemplateFlow == PickTemplateFlow.CREATE) {
                if (UsageKt.isRestrictedUser() && !showAll) {
                    lifecycleActivity?.run {
                        intent?.putExtra("argFormatToOpen", formatToOpen!!)
                    }

                    EventBus.getDefault().post(DrawerItem.MORE)
                } else if (!UsageKt.isRestrictedUser() && UsageKt.hasCampaigns())
                    lifecycleActivity?.let { UtilsKt.openApp(it, 1, arrayOf("argFormatToOpen" to formatToOpen!!), null) }
                else
                    ToasterKt.toast(this, R.string.could_not_open_format)
            }

            formatToOpen = null
        }
    }

    /**
     * Adds one page per category for the given query, records which page holds formatToOpen, adds
     * the header pages and chooses the opening tab. Callers clear or rebuild the pages before
     * calling this, since it only appends.
     */
    fun filterPager(filter: String) {
        // A numeric formatToOpen is matched by id, so "42" selects the format whose id is 42; a
        // non-numeric value gives null and is matched by key.
        val formatIdToOpen = try {
            formatToOpen?.toLong()
        } catch (e: NumberFormatException) {
            null
        }
        var matchingFormat: LayoutFormat? = null

        fun fullyMatchesQuery(format: Format2) = format.name.equals(filter, true)

        // Also records the format that matched, so it can be sent to PickTemplateActivity; when
        // several match, the last one checked is kept.
        fun LayoutFormat.shouldBeOpened() =
            when {
                formatIdToOpen != null -> id == formatIdToOpen
                else -> key == formatToOpen
            }.also {
                if (it)
                    matchingFormat = this
            }

        fun Format2.isOrContainsFormatToBeOpened() =
            when {
                // The printables marker matches only the printable category itself, never a format
                // inside it.
                formatToOpen == "PRINTABLE_FORMATS" -> key == "PRINTABLE_FORMATS"
                formatToOpen != null -> (this as? LayoutFormat)?.shouldBeOpened() == true ||
                        formats.asSequence().any { it.shouldBeOpened() }
                else -> false
            }

        // A full match is a case-insensitive equality on a category name or on the name of a
        // format inside it, so the query "flyers" matches a category named "Flyers".
        val categoriesOrFormatsFullyMatchingQuery = allFormats.asSequence().filter {
            fullyMatchesQuery(it) || it.formats.any { format -> fullyMatchesQuery(format) }
        }.toList()

        // Without a full match, only enabled categories remain, and each must be empty or hold at
        // least one enabled format. Without campaigns, printable formats do not count toward that.
        val preFilteredFormats = categoriesOrFormatsFullyMatchingQuery.ifEmpty {
            val enabledCategories = allFormats.filter {
                it.enabled && (it.formats.isEmpty() || it.formats.asSequence().any(
                    if (UsageKt.hasCampaigns()) { format: LayoutFormat -> format.enabled }
                    else { format: LayoutFormat -> format.enabled && !format.printable }
                ))
            }

            enabledCategories
        }

        /**
         * If no specific format was requested but the search query fully matches one, open the first match
         */
        if (filter.isNotEmpty() && filter != stringOf(R.string.printables) && formatToOpen == null) {
            // any stops at the first full match, so the first matching format in page order
            // becomes formatToOpen.
            preFilteredFormats.any { d ->
                d.key != "PRINTABLE_FORMATS" && d.formats.asSequence().any { k ->
                    fullyMatchesQuery(k).also {
                        if (it)
                            formatToOpen = k.key
                    }
                }
            }
        }

        var selectedIndex = -1

        (if (formatToOpen != null && preFilteredFormats.none { it.isOrContainsFormatToBeOpened() }) allFormats else preFilteredFormats).forEachIndexed { i, d ->
            filteredFormats += d

            // Categories (anything that is not a LayoutFormat) get a formats page. Single formats
            // get a grid page when grid templates apply outside showAll and the key is not a
            // template format; they get a templates page for campaigns or for a saved format with
            // a template; anything else gets a grid page.
            val pageScreen = when {
                d !is LayoutFormat -> Screen.FORMATS
                !showAll && UsageKt.usesGridTemplates() && d.key !in AppStrings.templateFormats.keys!! -> Screen.GRID_TEMPLATES
                UsageKt.hasCampaigns() || d.id != 0L && d.template != null -> Screen.TEMPLATES
                else -> Screen.GRID_TEMPLATES
            }

            addPage(
                pageScreen,
                d.name,
                testKey = if (d.key == "CUSTOM_FORMATS") create.button.custom.key else create.button.key(d.key)
            )

            // If several pages match, the last one is selected.
            if (d.isOrContainsFormatToBeOpened()) {
                formatToOpenIndex = i
                selectedIndex = i
            }
        }

        // With no requested format, a query equal to a category name selects that page; the
        // printable category is selected only when the query is exactly the printables label.
        var formatMatched = formatToOpen != null

        if (filter.isNotEmpty() && formatToOpen == null) {
            val matchIndex = preFilteredFormats.indexOfFirst {
                fullyMatchesQuery(it) && (it.key != "PRINTABLE_FORMATS" || filter == stringOf(R.string.printables))
            }

            if (matchIndex > -1) {
                selectedIndex = matchIndex
                formatMatched = true
            }
        }

        // The header pages are inserted at positions 0 and 1 after the format pages exist, which
        // shifts each format page by getHeaderCount.
        if (count > 0) {
            val settingsShown = !UsageKt.hidesFormatSettings() && (!UsageKt.isRestrictedUser() ||
                    UsageKt.canManageFormats() && (!UsageKt.hasFullCatalog() || !showAll))

            if (settingsShown) {
                addPage(Screen.BLANK, iconId = R.drawable.ic_tune_24dp, testKey = create.button.settings.key, position = 0)
            }

            if (UsageKt.hasPlaceholders() && !showAll) {
                addPage(
                    Screen.PLACEHOLDERS,
                    "Personalized",
                    testKey = create.button.personalized.key,
                    position = if (settingsShown) 1 else 0
                )
            }

            if (!UsageKt.hasCampaigns() && settingsShown && !UsageKt.hasFullCatalog()) {
                addPageWithTitle(Screen.BLANK, R.string.add_your_own_format, testKey = create.button.addYourOwnFormat.key)
            }

            // Without paging and without a match, the opening tab is the last tab saved for this
            // screen and showAll mode. If none is saved, it is the first category that is not a
            // single format, or the page at pageLimit minus the header count when there is no
            // filter and that index lies between them and count; with pageLimit 4 and two header
            // pages that is index 2.
            val lastTabFormatX = if (!pagingEnabled && !formatMatched) {
                val lastTabFormatG = UsageKt.userPrefs().getString("prefsKeyLastTabFor_$screen$showAll", null)
                val lastTabFormatIndex =
                    if (lastTabFormatG != null) filteredFormats.indexOfFirst { it.key == lastTabFormatG } else -1

                if (lastTabFormatIndex <= -1) {
                    if (!fillParent) {
                        val activityX = filteredFormats.indexOfFirst {
                            it !is LayoutFormat &&
                                    (!showAll || !UsageKt.isRestrictedUser() || it.key !in AppStrings.templateFormats.keys!!)
                        }
                        // Clamped to 0 when no category qualifies, since indexOfFirst returns -1.
                        val firstNonActivityX = Math.max(0, activityX)

                        val lastAddFormatX = pageLimit - getHeaderCount()

                        if (filter.isEmpty() && firstNonActivityX < lastAddFormatX && lastAddFormatX < count)
                            lastAddFormatX
                        else
                            firstNonActivityX
                    } else selectedIndex
                } else lastTabFormatIndex
            } else selectedIndex

            if (lastTabFormatX > -1)
                // A filteredFormats index; the currentPage2 getter adds the header count back when
                // the value is read.
                currentPage2 = lastTabFormatX
        }

        // For a restricted template request, PickTemplateActivity opens half a second later with
        // this fragment's arguments and the matched format as JSON, or null when none matched.
        if (!pagingEnabled && FragmentUtils.args(this).containsKey("argRestrictedTemplate")) {
            UiKt.postDelayed(500L) {
                lifecycleActivity?.startActivityForResult(
                    lifecycleActivity?.let { intentOf(it, PickTemplateActivity::class.java) }
                        ?.putExtras(FragmentUtils.args(this))
                        ?.putExtra("argShowSet", true)
                        ?.putExtra("argLayoutFormat", matchingFormat?.let { HelpersKt.toJson(it) }),
                    9200
                )
            }
        }
    }

    /**
     * onSuggestionClick compares suggestions against this same label, so the two must produce
     * identical text.
     */
    fun getSuggestionLabel(c: LayoutFormat, d: Format2) =
        formattedStringOf(R.string.s1_s2_in_brackets, c.name.ifEmpty { c.label }, d.name)

    private fun getFormatName(d: Format2) = if (d !is LayoutFormat || d.name.isNotEmpty()) d.name else d.label

    override fun onResume() {
        super.onResume()

        lifecycleActivity?.setTitle(R.string.select_a_template)
        Event("cmdHideFab").send(0L) // the create screen takes no FAB
        // Returns before the app-state check if the fragment has no activity.
        UtilsKt.checkAppState(lifecycleActivity ?: return)
    }

    /**
     * Maps a clicked suggestion back to a tab by recomputing names and labels in page order; the
     * first match wins.
     */
    override fun onSuggestionClick(suggestion: String) {
        filteredFormats.forEachIndexed { i, d ->
            val index = getHeaderCount() + i

            if (getFormatName(d) == suggestion) {
                selectPageIndex(index)
                return
            }

            // For a template suggestion, the category tab is selected first and the suggestion is
            // passed to its formats page 100 ms later, so the inner format is selected once the
            // page can be reached.
            if (matchesFormat(d, suggestion) && d.key != "PRINTABLE_FORMATS") {
                d.formats.asSequence().forEach { k ->
                    if (getSuggestionLabel(k, d) == suggestion) {
                        selectPageIndex(index)

                        UiKt.postDelayed(100L) {
                            (mSparseFragments[index] as? Formats)?.onSuggestionClick(suggestion)
                        }

                        return
                    }
                }
            }
        }
    }

    /**
     * Builds the suggestion list: matching category names, then labels of matching formats within
     * matching non-printable categories, plus the search-here and search-all items, capped to fit
     * the screen.
     */
    override fun getSuggestionsList(query: String): List<Any> {
        val suggestions = mutableListOf<Any>()

        if (query.isNotEmpty()) {
            // On a formats page, the current category and its inner format are used; otherwise the
            // current templates page's format is used and the category stays null.
            val (selectedFormat, selectedTemplate) = (mSparseFragments[pageLimit] as? Formats)?.let {
                it.format to it.formats.getOrNull(it.pageLimit)
            } ?: (null to shownTemplates()?.layoutFormat)

            if (selectedTemplate == null)
                Logger.error("No selected format detected")

            val extraSuggestions = mutableListOf(
                SearchSuggestions.Item(
                    "SEARCH_CURRENT_FORMAT",
                    formattedStringOf(
                        R.string.search_s1_in_s2_templates,
                        "'$query'",
                        selectedTemplate?.name?.takeIf { it.isNotEmpty() } ?: selectedTemplate?.label ?: selectedFormat?.name ?: ""
                    )
                )
            )

            if (!UsageKt.isRestrictedUser() || showAll || UsageKt.hasFullCatalog())
                extraSuggestions.add(
                    SearchSuggestions.Item(
                        "SEARCH_ALL",
                        formattedStringOf(R.string.search_s_in_all_templates, "'$query'"),
                        color = colorOf(null, R.color.accent)
                    )
                )

            // The cap is unlimited after More is chosen and zero on a landscape phone; otherwise
            // it is three fifths of the height left below two toolbars, in 48-pixel rows. A 1920
            // px screen with a 168 px toolbar gives (1920 - 336) * 3 / 5 / 48 = 19.
            var suggestionsLimit =
                if (moreFormatsShown)
                    Int.MAX_VALUE
                else if (!isTablet && isLandscape()) {
                    0
                } else {
                    (screenSize().y - dimenOf(ToolbarActivity.toolbarHeight) * 2) * 3 / 5 / 48
                }

            val allSuggestions = ArrayList<String>()

            allFormats.asSequence().filter { it.name.matches(query) }.forEach {
                allSuggestions.add(getFormatName(it))
            }

            allFormats.asSequence().filter { it.key != "PRINTABLE_FORMATS" && matchesFormat(it, query) }.forEach { d ->
                d.formats.asSequence().filter { matchesTemplate(it, query) }.forEach {
                    allSuggestions.add(getSuggestionLabel(it, d))
                }
            }

            // When the cap cannot even hold the extra items plus one suggestion, the extras go
            // first and the cap is lifted; a zero cap thus lists everything after them.
            if (suggestionsLimit <= extraSuggestions.size + if (allSuggestions.isEmpty()) 0 else 1) {
                suggestions.addAll(extraSuggestions)
                suggestionsLimit = Int.MAX_VALUE
            }

            // On overflow, a More item joins the extras and the suggestions are cut so that
            // everything fits the cap. With a cap of 19, 2 extras and 30 matches, 16 matches are
            // kept, and with 3 extras that makes 19.
            if (allSuggestions.size + extraSuggestions.size > suggestionsLimit) {
                extraSuggestions.add(0, SearchSuggestions.Item("MORE_FORMATS", stringOf(R.string.more)))
                suggestions.addAll(allSuggestions.take(suggestionsLimit - extraSuggestions.size))
            } else suggestions.addAll(allSuggestions)

            // Extras already placed at the top under a lifted cap are not added again, unless More
            // was chosen.
            if (suggestionsLimit < Int.MAX_VALUE || moreFormatsShown)
                suggestions.addAll(extraSuggestions)
        }

        return suggestions
    }

    /**
     * No remote suggestions are offered, whatever the default implementation returns.
     */
    override fun getRemoteSuggestions(query: String): Array<Any>? {
        super<SearchListener>.getRemoteSuggestions(query)

        return null
    }

    override fun onSuggestionClick(item: Any?): Search.Submit =
        when ((item as? SearchSuggestions.Item)?.id) {
            "MORE_FORMATS" -> {
                // Lifts the cap and runs the current query again, now and once more after 201 ms.
                moreFormatsShown = true
                (lifecycleActivity as? Search)?.run {
                    onQueryTextChange(currentQuery())
                    UiKt.postDelayed(201L) {
                        onQueryTextChange(currentQuery())
                    }
                }
                Search.Submit.NOTHING
            }
            "SEARCH_CURRENT_FORMAT" -> {
                // The format shown searches its own templates for the query.
                shownTemplates()?.onQueryTextSubmit(latestQuery)
                (lifecycleActivity as? Search)?.searchView?.clearFocus()
                Search.Submit.NOTHING
            }
            "SEARCH_ALL" -> Search.Submit.QUERY_FROM_BUTTON
            else -> Search.Submit.SUGGESTION
        }

    /**
     * The specific format argument is read once and removed, so later reloads do not open it
     * again.
     */
    override fun loadPages() {
        val formatToOpenSpecific = arguments?.getString("argFormatToOpen")?.also {
            arguments?.remove("argFormatToOpen")
        }

        // A specific format in the create flow always comes from a non-voluntary fetch, and the
        // pages are rebuilt once the data arrives.
        if (pickTemplateFlow == PickTemplateFlow.CREATE && formatToOpenSpecific != null && formatToOpenSpecific != "PRINTABLE_FORMATS") {
            refreshFromNetwork(false)
        } else {
            val unrestrictedFormats = if (showAll && UsageKt.hasFullCatalog()) Cache.cachedDefaultFormats else Cache.cachedFormats

            if (unrestrictedFormats.isEmpty()) {
                // This local value holds shouldRefresh's result, where true means a fetch is
                // needed, and hides the field of the same name.
                val skipRefresh = shouldRefresh()

                if (!skipRefresh) {
                    fillPagerFromCache()
                }

                refreshFromNetwork(!skipRefresh)
            } else {
                // Cached formats exist, so pages appear at once. A missing-data fetch is
                // non-voluntary; a stale cache gets a voluntary background refresh, except for the
                // full-catalog showAll mode.
                fillPagerFromCache()

                if (shouldRefresh())
                    refreshFromNetwork(false)
                else if ((!showAll || !UsageKt.hasFullCatalog()) && Cache.needsRefresh())
                    refreshFromNetwork(true)

                checkHasFormats()

                // Paper sizes are fetched only when required, not fixed, and not cached yet.
                if (UsageKt.requiresPaperSize() && !UsageKt.usesFixedPaperSizes() && Cache.paperSizes.isEmpty())
                    UtilsKt.fetchPaperSizes(lifecycleActivity, null)
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        setSmoothScroll(false)

        // The refresh button does nothing while offline.
        bRefresh.setOnClickListener {
            if (!UsageKt.isOffline(lifecycleActivity)) {
                refreshFromNetwork(!shouldRefresh())
            }
        }

        tabs!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            // Tab clicks go through onPageSelected, so the analytics call and the saved last tab
            // also follow tab selection.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                onPageSelected(tab?.position ?: 0)
            }
        })
    }

    /**
     * A format matches on its name, or on the text of its keywords or dimensions.
     */
    private fun matchesTemplate(t: LayoutFormat, filter: String) =
        t.name.matches(filter) || textOf(t.keywords).matches(filter) || textOf(t.dimensions).matches(filter)

    private fun matchesFormat(d: Format2, filter: String) =
        d.name.matches(filter) || d.formats.asSequence().any { matchesTemplate(it, filter) }

    override fun onStart() {
        super.onStart()

        // Full-height layouts check for a stale cache each time the fragment starts.
        if (fillParent && !shouldRefresh() && Cache.needsRefresh())
            refreshFromNetwork(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = FragmentUtils.args(this)

        (args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
            pickTemplateFlow = it
        }

        if (args.containsKey("argRestrictions"))
            // JSONObject throws JSONException when the stored string is not valid JSON.
            restrictions = JSONObject(args.getString("argRestrictions")!!)

        project = HelpersKt.getJson(args, "argProject", object : TypeToken<Project>() {})
        formatToOpen = args.getString("argFormatToOpen")
        showAll = args.getBoolean("argShowAll")

        restoreSearch(args, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveSearch(outState)
    }

    /**
     * Single-page mode additionally requires a restricted user with no header pages.
     */
    override fun isSinglePage(): Boolean {
        return UsageKt.isRestrictedUser() && getHeaderCount() == 0 && super.isSinglePage()
    }

    /**
     * Returns true if the cached formats are missing or incomplete and should be fetched again.
     */
    private fun shouldRefresh(): Boolean {
        // A pending skipRefresh is consumed, so only the first call after a successful fetch
        // returns false for this reason.
        if (skipRefresh) {
            skipRefresh = false
            return false
        }

        // No fetch is needed when the paper unit is known or not required, print products are
        // loaded or not needed, and the active format list is not empty; any other case asks for a
        // fetch.
        if (!UsageKt.requiresPaperSize() || UsageKt.userPrefs().contains("paper_measure_unit") || Cache.paperMeasureUnit != null) {
            if ((Cache.printProducts.isNotEmpty() || !UsageKt.supportsPrinting() || !showAll && UsageKt.isRestrictedUser()) &&
                (if (showAll && UsageKt.hasFullCatalog()) Cache.defaultFormats else Cache.formats).isNotEmpty()
            )
                return false
        }

        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem?) = true

    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
        // A collapsed search starts with the suggestion cap in place again.
        moreFormatsShown = false
        return true
    }

    /**
     * An allowed non-empty query replaces this screen with a templates screen that searches all
     * templates and carries the project and flow. Any other query is filtered locally. Always
     * reports the query as handled.
     */
    override fun searchAll(query: String): Boolean {
        if (query.isNotEmpty() && (!UsageKt.isRestrictedUser() || showAll || UsageKt.hasFullCatalog())) {
            FragmentUtils.toolbarActivity(this)?.let { activity ->
                val fragment = Screen.TEMPLATES.create()

                fragment.withArgs(
                    "search_query" to query,
                    "argShowAll" to showAll,
                    "argProject" to project?.let { HelpersKt.toJson(it) },
                    "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
                    "index" to FragmentUtils.getIndex(this),
                    "argPickTemplateFlowType" to pickTemplateFlow
                )

                activity.replaceScreen(fragment, R.id.container, Transition.OPEN, true, true)
            }
        } else onQueryTextSubmit(query)

        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        when {
            // An empty submit moves, after 10 ms, to the first format page if the current page is
            // still a header page.
            query.isEmpty() -> UiKt.postDelayed(10L) {
                val templatesPageIndex = getHeaderCount()

                if (pageLimit < templatesPageIndex)
                    selectPageIndex(templatesPageIndex)
            }

            // A submit before any successful fetch starts a non-voluntary one, unless a progress
            // view is already visible.
            !hasRefreshed && shouldRefresh() -> {
                val progressMain = view?.findViewById<View>(R.id.progressMain)
                    ?: lifecycleActivity?.findViewById<View>(R.id.progressMain)

                if (progressMain == null || progressMain.visibility != View.VISIBLE)
                    refreshFromNetwork(false)
            }
        }

        searchPager(query)

        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        latestQuery = newText

        // A query is tracked only if it is still the latest text one second later (ignoring case)
        // and is longer than one character.
        UiKt.postDelayed(1_000L) {
            if (latestQuery.equals(newText, true) && newText.length > 1)
                Analytics.track("Search formats", paramsOf("query", newText))
        }

        // Typed text filters nothing until it is submitted; a cleared or closed search shows every page unfiltered.
        if (newText.isEmpty()) {
            if (searchQuery.isNotEmpty()) searchPager(newText)
            else shownTemplates()?.takeIf { it.searchQuery.isNotEmpty() }?.onQueryTextSubmit(newText)
        }

        // Returns false, leaving the change to the search view's default handling.
        return false
    }

    /** The templates page shown: the current tab's, or the current tab's format within its category. */
    private fun shownTemplates(): Templates? =
        mSparseFragments[pageLimit].let { page -> (page as? Formats)?.screenFragments?.get(page.pageLimit) ?: page } as? Templates

    /**
     * previousPosition is read before super.onPageSelected updates the current page; format is
     * null for header pages and for the last page.
     */
    override fun onPageSelected(position: Int) {
        val previousPosition = pageLimit
        val format = filteredFormats.getOrNull(position - getHeaderCount())

        if (position != pageLimit)
            Analytics.track("Switched campaign tab", paramsOf("tab", format?.key ?: HelpersKt.toKey(pages[position].name)))

        super.onPageSelected(position)

        // Only real format tabs are saved, under the same preference key that filterPager reads
        // when choosing the opening tab.
        if (previousPosition != position && format != null)
            savePref(UsageKt.userPrefs(), "prefsKeyLastTabFor_$screen$showAll", format.key)
    }

    /**
     * Header pages take no arguments. Any other position maps to filteredFormats[position -
     * getHeaderCount()], so position 3 with two header pages uses entry 1.
     */
    override fun setUpPage(position: Int, page: ScreenType, pageFragment: ScreenFragment) {
        if (page != Screen.BLANK && page != Screen.PLACEHOLDERS) {
            val index = position - getHeaderCount()
            val d = filteredFormats[index]

            pageFragment.withArgs(
                "argPickTemplateFlowType" to pickTemplateFlow,
                "argShowAll" to showAll,
                "search_query" to searchQuery
            )

            restrictions?.let {
                FragmentUtils.args(pageFragment).putString("argRestrictions", it.toString())
            }

            // Category pages get their key and, once only, the pending formatToOpen; template
            // pages get their format as JSON instead.
            if (page != Screen.TEMPLATES && page != Screen.GRID_TEMPLATES) {
                FragmentUtils.setItemKey(pageFragment, d.key)

                if (index == formatToOpenIndex) {
                    FragmentUtils.args(pageFragment).putString("argFormatToOpen", formatToOpen!!)
                    formatToOpen = null
                    formatToOpenIndex = -1
                }
            } else HelpersKt.putJson(FragmentUtils.args(pageFragment), "argLayoutFormat", d)

            if (project != null) {
                HelpersKt.putJson(FragmentUtils.args(pageFragment), "argProject", project!!)
                FragmentUtils.setIndex(pageFragment, FragmentUtils.getIndex(this))
                FragmentUtils.args(pageFragment).putInt("argEditorCurrentPage", FragmentUtils.args(this).getInt("argEditorCurrentPage"))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 6001 rebuilds the pages on success.
        if (requestCode == 6001) {
            FragmentUtils.hideProgress(this)

            if (resultCode == Activity.RESULT_OK) {
                reloadPages(true)
                return
            }
        }
        if (requestCode == 1122) {
            FragmentUtils.hideProgress(this)

            // Result code 1122 is forwarded to each page fragment that mSparseFragments holds.
            if (resultCode == Activity.RESULT_OK) {
                // Pass the result on to every page fragment
                mSparseFragments.run {
                    for (index in 0 until size()) {
                        keyAt(index)
                        valueAt(index).onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when {
            // Any formats change rebuilds the pages. Custom format additions do so only when they
            // add the Custom category (data true) and while the activity is in the foreground.
            event.type == "cmdNotifyFormatsChanged" ||
            (event.type == "cmdAddCustomFormat" && event.data == true && FragmentUtils.toolbarActivity(this)?.isForeground == true) -> {
                reloadPages(true)
            }

            else -> FragmentUtils.toolbarActivity(this)?.let { UtilsKt.handleEvent(it, event) }
        }
    }

    fun onEventMainThread(event: DrawerItem) {
        when (event) {
            // Reselecting Create in the drawer returns to the stored tab, already shifted past the
            // header pages by currentPage2.
            DrawerItem.CREATE ->
                selectPageIndex(currentPage2)
            else -> Unit
        }
    }

    override fun searchable() = true

    override fun offscreenPageLimit() = 1

    override fun tabsScrollable() = true
}
