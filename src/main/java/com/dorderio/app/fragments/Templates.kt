/*
 * Lists design templates in a paged grid, fetched from the brand API or taken from one restricted
 * template's pages, and opens the editor when a template is picked. loadItems builds a request
 * from the format, the search query and the company, and its callback sends a first page to
 * setItems and later pages to addItems. setItems prepends a blank or grid entry, inserts ads and
 * interleaves free and premium designs. A tap goes through select, which may fetch permissions,
 * open a nested screen or check credits and subscription before load. load then branches on flow
 * into createProjectFromTemplate and loadEditorForProjectAndSetFormatAndParams, which launches
 * DesignEditorActivity. The arguments read in onCreate set layoutFormat, project and
 * restrictedTemplate, and these drive layout size, span count and request paths, while Picasso
 * tags let thumbnail loading pause and resume with visibility and scrolling.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.withArgs
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.apiRequest
import com.dorderio.app.model.cacheProject
import com.dorderio.app.model.cacheResponse
import com.dorderio.app.model.paging
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.cacheImage
import com.dorderio.app.network.shortened
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.canShowAllTemplates
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.fitCellSize
import com.dorderio.app.utilities.hasPartnerParams
import com.dorderio.app.utilities.isAdFree
import com.dorderio.app.utilities.isAllowed
import com.dorderio.app.utilities.isCompactLayout
import com.dorderio.app.utilities.isCompanyAccount
import com.dorderio.app.utilities.isFullApp
import com.dorderio.app.utilities.isLiteApp
import com.dorderio.app.utilities.isProPlusApp
import com.dorderio.app.utilities.isRestrictedApp
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.offerSupportWithMessage
import com.dorderio.app.utilities.requireCredits
import com.dorderio.app.utilities.requireSubscription
import com.dorderio.app.utilities.fetchCredits
import com.dorderio.app.utilities.test.create
import com.dorderio.app.utilities.test.templatePicker
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toast
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment as RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Search
import com.dorderio.core.util.getJsonObject
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.picasso
import com.dorderio.core.util.retryDialog
import com.dorderio.core.util.showDialog
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.applyInsets as applyInsetsPadding
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.dimenPx as dimen
import com.dorderio.core.base.dp
import com.dorderio.core.base.getInt as intValue
import com.dorderio.core.base.prefs
import com.dorderio.core.base.set as putIntValue
import com.dorderio.core.base.pxToDp
import com.dorderio.core.base.resString as string
import com.dorderio.core.base.getString as stringValue
import config.ApiEndpoint as Servers
import helpers.Searchable
import helpers.canLaunch
import helpers.finishFlow
import com.dorderio.core.util.indexArg
import com.dorderio.core.util.isAlive
import helpers.isScrollPreloadAllowed
import com.dorderio.core.util.args as requiredArguments
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.createIntent
import listeners.FragmentScrollListener
import com.dorderio.core.util.log
import com.dorderio.core.util.logException
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logVerbose
import com.dorderio.core.util.reportException
import models.AdTemplateItem
import models.Folders
import models.GridTemplate
import com.dorderio.app.model.LayoutFormat
import models.OurAd
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import models.TemplateItem
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.Analytics
import services.RemoteConfig
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

open class Templates : PaginatedRecyclerScreenFragment<TemplateItem>(), OurAdList<TemplateItem>, Searchable {

    /**
     * Parsed from "argProject" in onCreate. When set, cell aspect ratio and layout size come from
     * its first design, and the change-template and add-page flows edit it.
     */
    var project: Project? = null
    /**
     * Parsed from "argLayoutFormat". When null, templates of every format are listed and each
     * item's format is looked up in formats through the format extension.
     */
    var layoutFormat: LayoutFormat? = null
    /**
     * When non-null, the list shows this template's pages instead of paged API results; see
     * getItems, isPaginationEnabled and hasRestrictedTemplate.
     */
    var restrictedTemplate: RestrictedTemplate? = null
    /**
     * Permission JSON, either passed as "argRestrictions" or fetched in select. The code only
     * checks it through isAllowed("function_add_page").
     */
    var restrictions: JSONObject? = null

    var showAll = false
    /**
     * Computed in onCreate. When true, picking opens another installed app or MoreAppsActivity
     * instead of the editor, and isAdsEnabled returns false.
     */
    var redirectToOtherApp = false
    var insidePrintablesCampaign = false
    /**
     * When true, a network failure in createProjectFromTemplate offers support with a connection
     * message instead of showing a retry dialog.
     */
    var toastOnConnectionError = false

    /**
     * Holds the template whose 402 for a free template already triggered one list refresh, so a
     * second 402 for it goes to offerSupport instead of refreshing again; ignoredTemplateId also
     * skips the refresh.
     */
    var retriedTemplateId: Long? = null
    var ignoredTemplateId: Long? = null

    /**
     * Reset to false under synchronized(this) in addItems and onQueryTextSubmit, and kept across
     * recreation via "HAS_STARTED_PRELOADING_THUMBS".
     */
    var hasStartedPreloadingThumbs = false

    var flow: PickTemplateFlow = PickTemplateFlow.CREATE
    /**
     * Evaluated once when the fragment is constructed. Many branches below use it to switch
     * between company-account and consumer behaviour.
     */
    var companyAccount = isCompanyAccount()
    override var searchQuery: String = ""
    override val screen: Screen = Screen.TEMPLATES
    val formats: MutableList<LayoutFormat> = ArrayList()
    /**
     * Picasso keeps only weak references to Target objects, so each preload target is held here
     * under its cachePath, or its url when there is none, until PreloadTarget removes it on
     * success or failure. onDestroyView clears the map.
     */
    val preloadTargets: MutableMap<String, Target> = ConcurrentHashMap()

    /** Loads a template into the editor according to the current flow, creating a project first if needed. */
    fun load(
        position: Int,
        item: TemplateItem,
        view: View? = null,
        format: LayoutFormat? = item.format,
        restrictions: JSONObject? = this.restrictions,
        usingCredit: Int = (item as? Template)?.creditsFor(format) ?: 1,
        templateDocumentId: String? = null
    ) {
        // Any Throwable while building parameters or launching is reported with the item, the
        // progress indicator is hidden and the user is offered support.
        try {
            // Grid templates and a Template with id 0, which setItems prepends when canAddPage,
            // both count as blank and start from an empty design.
            val isBlank = item is GridTemplate || item is Template && item.id == 0L
            // A lambda, so the size JSON is only built in the branches that need it. It yields
            // null when there is no format.
            val joSize = {
                format?.let { JSONObject().put("width", it.width).put("height", it.height).put("unit", it.unit) }
            }
            // A custom format's id is not sent. The id falls back to the template's own formatId,
            // and then to 0, which makes the request send custom_format with the size instead.
            val formatId = format?.takeUnless { it.isCustom }?.id ?: (item as? Template)?.formatId ?: 0L
            var templateId: Long? = null
            var restrictedPage: Int? = null
            val joParams = JSONObject()
            // params is the JSON later handed to the editor as AppBridge.design.set('template',
            // params). Its shape depends on the item type: restricted page, designed template with
            // size, or photo grid.
            val params: JSONObject? = when (item) {
                is RestrictedTemplate -> {
                    templateId = item.id
                    // Page number within the restricted template, skipping the items before it that are not its pages
                    val page = if (hasRestrictedTemplate) {
                        // Example: items [blank, ad, pageA, pageB] at position 3 have two
                        // non-restricted items before them, so page = 3 - 2 + 1 = 2. Outside a
                        // restricted template the page is always 1.
                        position - items.subList(0, position).count { it !is RestrictedTemplate } + 1
                    } else 1
                    restrictedPage = page
                    JSONObject().put("restricted", JSONObject().put("page", page).put("id", item.key))
                }
                is Template -> if (!isBlank) {
                    JSONObject().put("size", joSize()).put("designed", JSONObject().put("id", item.id))
                } else {
                    // A blank entry on a company account creates its project from the restricted
                    // template's id, so joParams then carries no format.
                    if (companyAccount) templateId = restrictedTemplate?.id
                    null
                }
                is GridTemplate -> {
                    val grid = JSONObject().put(
                        "grid",
                        JSONObject().put("number_of_photos", item.photos.length()).put("index_in_set", item.index)
                    )
                    grid.put("size", joSize())
                    // A grid only names its format when a real format id exists. A custom or
                    // unknown format is described by the size alone.
                    if (formatId != 0L) grid.put("format", formatId)
                    grid
                }
                else -> null
            }

            // When a template id is sent the server takes the size from the template, so format or
            // custom_format is only added without one.
            if (templateId == null) {
                if (formatId != 0L) joParams.put("format", formatId)
                else joParams.put("custom_format", joSize())
            }

            val activity = toolbarActivity(this)
            if (activity == null || activity.state != 0) {
                when (flow) {
                    PickTemplateFlow.CHANGE_TEMPLATE, PickTemplateFlow.EDITOR_CHANGE_TEMPLATE -> {
                        // "argEditorCurrentPage" is 1-based; subtracting 1 gives the 0-based page
                        // the editor showed.
                        val currentPage = requiredArguments(this).getInt("argEditorCurrentPage") - 1
                        // Without an "index" the template goes to the page the editor shows (the first when none is named).
                        val index = indexArg(this).takeIf { it >= 0 } ?: maxOf(currentPage, 0)
                        // Script that makes the editor jump to the design at the target index,
                        // looked up by that design's id in project.designs.
                        val moveToPage = "AppBridge.editor.call('page', 'move_to', {'design_id': " +
                                project!!.designs[index].id + "} )"
                        val setTemplate = "AppBridge.design.set('template', $params)"
                        val activityToStart = lifecycleActivity
                        // If the editor already shows the target page, the template is applied
                        // directly on load. Otherwise, in the editor flow, the editor first moves
                        // to the page, and setTemplate runs after the page change through
                        // "argOnPageChangedJsStringToRun" below.
                        val intent = if (activityToStart != null) {
                            createIntent(
                                activityToStart, DesignEditorActivity::class.java,
                                "argProject" to jsonString(project!!),
                                "argEditorCurrentPage" to index + 1,
                                "argOnEditorLoadedJsStringToRun" to
                                        if (flow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE || currentPage == index) setTemplate
                                        else moveToPage
                            )
                        } else null
                        if (intent != null) {
                            if (flow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE && currentPage != index) {
                                intent.putExtra("argOnPageChangedJsStringToRun", setTemplate)
                            }
                            // SINGLE_TOP together with REORDER_TO_FRONT brings an existing editor
                            // instance forward instead of stacking a second editor.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }
                        // Request code 9100 is matched in onActivityResult, which finishes the
                        // picker for CHANGE_TEMPLATE when the editor returns RESULT_OK.
                        startActivityForResult(intent, 9100)
                        // In the editor-started flow the picker does not wait for a result. It
                        // ends the flow, reports RESULT_OK to its host activity and finishes right
                        // away.
                        if (flow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
                            lifecycleActivity?.let {
                                finishFlow(this)
                                it.setResult(Activity.RESULT_OK)
                            }
                            lifecycleActivity?.finish()
                        }
                    }
                    // Add-page flows reuse the existing project, so no new project is created and
                    // addToProject is true.
                    PickTemplateFlow.ADD_PAGE, PickTemplateFlow.EDITOR_ADD_PAGE -> {
                        loadEditorForProjectAndSetFormatAndParams(
                            position, item, view, format, true, project, templateDocumentId, isBlank, params,
                            null, null, Folders.currentFolderId()
                        )
                    }
                    // The create flow first POSTs a new design. Only its callback opens the
                    // editor, passing the new project id and restrictedPage so the editor can move
                    // to that page.
                    PickTemplateFlow.CREATE -> {
                        createProjectFromTemplate(
                            position, templateId, formatId, (item as? Template)?.isPremium == true, usingCredit, joParams
                        ) { project, projectId, folderId ->
                            loadEditorForProjectAndSetFormatAndParams(
                                position, item, view, format, false, project, templateDocumentId, isBlank, params,
                                projectId, restrictedPage, folderId
                            )
                        }
                    }
                    else -> Unit
                }
            }
        } catch (e: Throwable) {
            // Wrapping the cause keeps the item's text in the report.
            reportException(Exception("Template $item", e))
            setProgressVisibility(View.GONE)
            lifecycleActivity?.offerSupport(throwable = e)
        }
    }

    /**
     * Sets the cell height from the format, the project or an explicit size. Heights depend on the
     * recycler's measured size, so the work waits in onRecyclerViewReady; extraHeight, 16dp by
     * default, leaves room for text below the preview.
     */
    fun View.setRightCellSize(extraHeight: Int = dp(16), format: LayoutFormat? = layoutFormat, size: Size? = null) {
        val cell = this
        // With nothing to take an aspect ratio from, the cell wraps its content.
        if (format == null && project == null && size == null) {
            cell.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            onRecyclerViewReady {
                cell.layoutParams.height = fitCellSize(calcCellSize(format, size), this, extraHeight = extraHeight)
                    .height.toInt()
                cell.requestLayout()
            }
        }
    }

    fun calcCellSize(format: LayoutFormat?, size: Size?): Size {
        // Splits the display width across the spans with 10 px of spacing. Example: 1080 px wide
        // with 3 spans gives (1080 - 10) / 3 - 10 ≈ 346.7 px.
        val cellWidth = (displaySize.x - 10).toFloat() / getSpanCount() - 10
        val project = project
        // The aspect ratio comes first from an explicit size, then from the format, then from the
        // project's first design, and is square when none is known.
        val aspectRatio = when {
            size != null -> size.width / size.height
            format != null -> format.width / format.height
            project == null -> 1f
            else -> project.designs.first().width.toFloat() / project.designs.first().height
        }
        // Example: a width of 346.7 px at ratio 0.75 gives a height of about 462.2 px, and both
        // are converted to dp on return.
        val cellHeight = cellWidth / aspectRatio
        log("cellWidth: $cellWidth, cellHeight: $cellHeight")
        return Size(pxToDp(cellWidth), pxToDp(cellHeight))
    }

    /**
     * Ads are only offered to signed-out users who are not ad-free.
     */
    override fun canShowAds() = !isSignedIn() && !isAdFree()

    override fun setItems(items: Collection<TemplateItem>?) {
        // A null list, or an empty one when no blank entry will be added, is passed through
        // untouched, so no ads or interleaving are applied to it.
        if (items == null || items.isEmpty() && !canAddPage) {
            super.setItems(items)
            checkPagination()
            return
        }

        // A blank Template goes first when a page can be added freely, and an empty GridTemplate
        // goes first in the add-page flow; the blank entry wins when both apply. getItemViewType
        // maps these to the label rows.
        val filtered = when {
            canAddPage -> listOf(Template()) + filterTemplates(items)
            addPageFlow -> listOf(GridTemplate(JSONObject())) + filterTemplates(items)
            else -> filterTemplates(items)
        }
        var withAds: Collection<TemplateItem> = filtered.withAdsAdd(true)

        // Reordering is skipped for company accounts, the generated-templates screen and lists
        // with a blank entry.
        if (!companyAccount && screen != Screen.GENERATED_TEMPLATES && !canAddPage) {
            // Interleave free and premium designs, keeping other items at their positions
            val nonDesignItems = SparseArray<TemplateItem>()
            withAds.forEachIndexed { index, item ->
                if (item !is RestrictedTemplate) nonDesignItems.put(index, item)
            }
            val sorted = ArrayList<TemplateItem>()
            val free = withAds.filter { (it as? RestrictedTemplate)?.isPremium == false }.iterator()
            val premium = withAds.filter { (it as? RestrictedTemplate)?.isPremium == true }.iterator()

            // Appends fixed items for as long as the next free slot matches one of their original
            // indexes. It returns how many were added, and an item landing at index 0 is not
            // counted.
            fun addNonDesignItems(): Int {
                var added = 0
                while (nonDesignItems.indexOfKey(sorted.size) > -1) {
                    val nonDesignItemPosition = sorted.size
                    sorted.add(nonDesignItems.get(nonDesignItemPosition))
                    nonDesignItems.remove(nonDesignItemPosition)
                    if (sorted.size > 1) added++
                }
                return added
            }

            // Designs alternate one free, then one premium. Example: with no fixed items, free F1,
            // F2, F3 and premium P1, P2 come out as F1, P1, F2, P2, F3. Once either kind runs out
            // the other kind is appended in order, and nonDesignCount together with addedFree
            // decides whether the slot after a run of fixed items takes a free or a premium
            // design.
            loop@ while (true) {
                var addedFree = false
                var nonDesignCount: Int
                do {
                    if (!free.hasNext() && !premium.hasNext()) {
                        // Leftover fixed items are appended in ascending original index, since
                        // SparseArray keeps its keys sorted.
                        while (nonDesignItems.size() > 0) {
                            sorted.add(nonDesignItems.valueAt(0))
                            nonDesignItems.removeAt(0)
                        }
                        withAds = sorted
                        break@loop
                    }
                    nonDesignCount = addNonDesignItems()
                    if (free.hasNext() && (nonDesignCount == 0 || nonDesignCount % 2 == 1 && addedFree)) {
                        sorted.add(free.next())
                        nonDesignCount += addNonDesignItems()
                        addedFree = true
                    }
                } while (!premium.hasNext() || nonDesignCount != 0 && (nonDesignCount % 2 != 1 || addedFree))
                sorted.add(premium.next())
            }
        }

        super.setItems(withAds)
        checkPagination()
    }

    /**
     * Only ad items have a position; everything else reports -1, which isAd relies on.
     */
    override val TemplateItem.adPosition: Int
        get() = (this as? AdTemplateItem)?.position ?: -1

    /**
     * The header shows for the all-formats list, or when wide layouts let ads span more than one
     * row outside the compact layout.
     */
    override fun isHeaderVisible() =
        layoutFormat == null && project == null || layoutSize.rowSpan(isLandscape, isTablet) > 1 && !isCompactLayout()

    open val addPageFlow: Boolean
        get() {
            // For non-company accounts this is true when a format is set and there is no
            // restricted template, or whenever the flow adds a page. For company accounts it is
            // always false.
            if (!companyAccount) {
                if (hasRestrictedTemplate || layoutFormat == null) {
                    if (flow != PickTemplateFlow.ADD_PAGE && flow != PickTemplateFlow.EDITOR_ADD_PAGE) return false
                }
                return true
            }
            return false
        }

    override fun loadItems(refresh: Boolean) {
        // Default company key, used instead of companyId() when all templates may be shown.
        var company = "dorderio"
        // Inside a restricted template, a refresh only re-requests that template. A non-null
        // response is taken as success, but the rows still come from getItems, which builds them
        // from restrictedTemplate's pages.
        if (refresh && hasRestrictedTemplate) {
            val path = "brand/companies/%1\$s/templates/%2\$s".format(
                if (!showAll || !canShowAllTemplates()) companyId() else company, restrictedTemplate!!.id
            )
            FirestarterK<Any>(lifecycleActivity, path, env = Servers.current.apiUrl()) { result ->
                setItems(if (result.result != null) getItems() else null)
            }
        } else if (!hasRestrictedTemplate && isAlive(this)) {
            val transitionPrefix = getTransitionPrefix()
            val tag = getRequestTag()
            val paging = paging(this)
            if (!showAll || !canShowAllTemplates()) company = companyId().toString()
            // A refresh restarts from offset 0; otherwise the next page starts at the paging
            // offset.
            val offset = if (refresh) 0 else paging.offset
            val format = layoutFormat
            // Narrower shapes get more items per page because more of them fit on screen. Example:
            // a SMALL format on a phone requests 30, the all-formats list requests 30 on a phone
            // and 50 on a tablet.
            val limit = if (format != null || !isTablet) {
                if (format != null) {
                    when (layoutSize) {
                        LayoutSize.HAIRLINE -> if (isTablet) 200 else 150
                        LayoutSize.THINNEST -> if (isTablet) 150 else 120
                        LayoutSize.THINNER -> if (isTablet) 120 else 100
                        LayoutSize.THIN -> if (isTablet) 100 else 80
                        LayoutSize.TINY -> if (isTablet) 80 else 50
                        LayoutSize.SMALL -> if (isTablet) 50 else 30
                        LayoutSize.MEDIUM -> if (isTablet) 30 else 20
                        LayoutSize.LARGE -> if (isTablet) 20 else 15
                        LayoutSize.HUGE -> if (isTablet) 15 else 10
                        LayoutSize.TALL -> if (isTablet) 10 else 8
                        LayoutSize.COLUMN -> if (isTablet) 8 else 6
                    }
                } else 30
            } else 50

            // The formatted templates path with search sends q together with a full URL. Without
            // search it uses apiRequest with the query split from the path. The all-formats path
            // always sends q, which is empty when no search is active.
            val request: Pair<String, String> = if (layoutFormat != null) {
                if (isSearchFiltered()) {
                    val path = "brand/companies/%1\$s/formats/%2\$s/templates?consume=true".format(company, layoutFormat!!.id)
                    Pair(
                        path + "&q=" + URLEncoder.encode(searchQuery, "utf-8") + "&limit=" + limit + "&first=" + offset,
                        Servers.current.apiUrl()
                    )
                } else {
                    apiRequest(
                        "brand/companies/%1\$s/formats/%2\$s/templates?consume".format(company, layoutFormat!!.id),
                        "=true&limit=$limit&first=$offset"
                    )
                }
            } else {
                val path = "brand/companies/%s/templates?consume".format(company)
                Pair(
                    path + "=true&q=" + URLEncoder.encode(searchQuery, "utf-8") + "&limit=" + limit + "&first=" + offset,
                    Servers.current.apiUrl()
                )
            }

            // The response array is parsed into Template objects. A refresh replaces the list
            // through setItems, including with null on failure; a later page is appended, and a
            // failed later page only stops the refresh indicator.
            FirestarterK<Any>(lifecycleActivity, request.first, env = request.second) { result ->
                val templates = (result.result as? JSONArray)?.let { array ->
                    List(array.length()) { Template(array.getJSONObject(it)) }
                }
                if (refresh) setItems(templates)
                else if (templates != null) addItems(templates)
                else stopRefreshing()
            }
        } else {
            // Covers a restricted template without refresh and a fragment that is no longer alive.
            stopRefreshing()
        }
    }

    override fun isAdAt(position: Int): Boolean = items[position].isAd

    /**
     * A page can be added for format id 0 or a custom format, or on a company account whose
     * restrictions allow "function_add_page".
     */
    open val canAddPage: Boolean
        get() = layoutFormat?.let { it.id == 0L || it.isCustom } == true || companyAccount && restrictions.isAllowed("function_add_page")

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        val format = layoutFormat
        if (format != null) {
            // Tags the recycler for UI tests with the format key, or with a size label such as
            // 1080x1920px for a custom format.
            create.templateList.set(
                recyclerView,
                if (format.isCustom) "${format.width}x${format.height}${format.unit}" else format.key
            )
        } else if (searchQuery.isNotEmpty()) {
            create.templateList.set(recyclerView, searchQuery)
        }
        recyclerView.setBackgroundColor(backgroundColor(this))
        val padding = dp(5)
        recyclerView.setPadding(padding, padding, padding, padding)
        // The value passed is 64dp less the current 5dp top padding, leaving space for the FORMATS
        // parent's overlay.
        if (parentScreen?.screen == Screen.FORMATS) {
            recyclerView.setPaddingTop(dp(64) - recyclerView.paddingTop)
        }
        if (lifecycleActivity is DrawerActivity) {
            // Adds the bottom navigation height to the existing bottom padding so the last rows
            // are not hidden behind the navigation bar.
            recyclerView.setPaddingBottom(dimen(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)
        }
        applyInsetsPadding(recyclerView)
        // Cells in the all-formats list take per-item heights, so the recycler cannot assume a
        // fixed size.
        if (layoutFormat == null && project == null) recyclerView.setHasFixedSize(false)
    }

    open val TemplateItem.isAd: Boolean
        get() = adPosition != -1

    fun isSearchFiltered(): Boolean {
        // Search never filters inside a restricted template or with an empty query, and always
        // filters when no format is set.
        if (hasRestrictedTemplate || searchQuery.isEmpty()) return false
        val format = layoutFormat ?: return true
        val name = format.name
        // A query that matches the format's own name, or the printables label inside that
        // campaign, shows the unfiltered format list.
        if (name == null || matchesQuery(name) || insidePrintablesCampaign && matchesQuery(string(R.string.printables))) {
            return false
        }
        val campaignName = format.campaignId?.let { campaignId ->
            (if (showAll && canShowAllTemplates()) Cache.dorderioCampaigns else Cache.campaigns)
                .find { it.id == campaignId.toLong() }
        }?.name
        // A query equal to the format's campaign name also counts as unfiltered.
        return campaignName != searchQuery
    }

    val hasRestrictedTemplate: Boolean
        get() = restrictedTemplate != null

    override fun getSearchSubmit(o: Any?) = Search.Submit.SUGGESTION

    /**
     * Pro-plus builds that are not the full app place an ad at position 0; the others wait one ad
     * row interval.
     */
    override fun getAdInitialPosition(): Int = if (isProPlusApp() && !isFullApp()) 0 else getAdRowInterval()

    /**
     * Columns follow the layout size and screen. Example: LARGE on a phone in portrait at 1080 px
     * gives 1080 / 150 = 7 columns. COLUMN never drops below 2 columns, and the two widest shapes
     * always use one column.
     */
    override fun getSpanCount(): Int {
        val width = displaySize.x
        return when (layoutSize) {
            LayoutSize.HAIRLINE, LayoutSize.THINNEST -> 1
            LayoutSize.THINNER -> if (isLandscape && isWide) 2 else 1
            LayoutSize.THIN -> if (!isLandscape && !isWide) 1 else 2
            LayoutSize.TINY, LayoutSize.SMALL -> max(1, width / (if (!isTablet) 150 else 250))
            LayoutSize.MEDIUM -> max(1, width / (if (!isTablet) (if (isLandscape) 140 else 150) else 250))
            LayoutSize.LARGE -> max(
                1, width / when {
                    isTablet && isLandscape -> 200
                    isTablet -> 250
                    !isLandscape -> 150
                    else -> 120
                }
            )
            LayoutSize.HUGE -> max(
                1, width / when {
                    isTablet && isLandscape -> 180
                    isTablet -> 220
                    !isLandscape -> 150
                    else -> 100
                }
            )
            LayoutSize.TALL -> max(
                1, width / when {
                    isTablet && isLandscape -> 150
                    isTablet -> 200
                    isLandscape -> 90
                    else -> 150
                }
            )
            LayoutSize.COLUMN -> max(
                2, width / when {
                    isTablet && isLandscape -> 120
                    isTablet -> 150
                    isLandscape -> 80
                    else -> 100
                }
            )
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Pauses or resumes thumbnail loading as the fragment is shown or hidden.
        updatePreloading(visible)
    }

    /**
     * A custom format (id 0) keeps paging until Dorderio.templateLimit items are loaded.
     */
    override fun hasMoreItems(): Boolean =
        super.hasMoreItems() || paging(this).count < Dorderio.templateLimit && layoutFormat?.id == 0L

    /**
     * Inside a restricted template the same restrictedTemplate object is repeated once per page,
     * so a row's page is found from its position, as load and the preview URL do. Otherwise the
     * rows come from Cache.templates under the request tag, or an empty list.
     */
    override fun getItems(): List<TemplateItem> {
        val template = restrictedTemplate
        val pages = template?.pages
        val list = if (template != null && pages != null) pages.map { restrictedTemplate!! }
        else Cache.templates[getRequestTag()]
        return list ?: emptyList()
    }

    /**
     * Reports true when there is no parent, no pager, the parent's pager shows this page, or no
     * fragment is found for the current page.
     */
    fun isVisibleInPager(): Boolean {
        val parent = parentScreen ?: return true
        val pager = parent.pager
        if (pager == null || pager.currentPage == parent.pagerPosition) return true
        val position = parent.pagerPosition
        val currentPage = pager.currentPage
        val currentFragment = pager.pageFragments[currentPage] as ScreenFragment? ?: return true
        // An adjacent page counts as visible while the current fragment sits at the edge facing
        // it. Example: the parent at pager position 1, current page 2, this fragment on the
        // parent's last sub-page, and the current fragment a Pager on its page 0 gives hidden =
        // false. Any page two or more away is hidden.
        val hidden = if (abs(position - currentPage) <= 1 &&
            (parent !is Pager || pagerPosition == (if (position < currentPage) parent.pages.lastIndex else 0))
        ) {
            currentFragment is Pager &&
                    currentFragment.currentPage != (if (position < currentPage) 0 else currentFragment.pages.lastIndex)
        } else true
        return !hidden
    }

    override fun createAd(position: Int, ad: OurAd): TemplateItem = AdTemplateItem(position, ad)

    /**
     * View type -1 is the pagination spinner, 1 the blank-or-grid label, 2 the blank label, and ad
     * types get the ad holder. The test labels set here let UI tests find each label row.
     */
    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<TemplateItem> = when {
        isAdViewType(viewType) -> OurAdViewHolder(this, v)
        viewType == -1 -> super.onCreateViewHolder(v, viewType)
        viewType == 1 -> {
            templatePicker.label.startFromBlankOrGrid.set(v)
            LabelViewHolder(v)
        }
        viewType == 2 -> {
            templatePicker.label.startFromBlank.set(v)
            LabelViewHolder(v)
        }
        else -> TemplateViewHolder(v)
    }

    override fun setProgressVisibility(visibility: Int) {
        // The fragment's own progress indicator is only used inside a pager with nothing on the
        // back stack and no restricted template; otherwise showProgress and hideProgress are used.
        if (!hasRestrictedTemplate && pager != null && isAlive(this) &&
            parentFragmentManager.backStackEntryCount == 0
        ) {
            super.setProgressVisibility(visibility)
            return
        }
        if (visibility == View.VISIBLE) showProgress()
        else hideProgress()
    }

    fun createProjectFromTemplate(
        position: Int,
        templateId: Long?,
        formatId: Long,
        premium: Boolean,
        usingCredit: Int,
        joParams: JSONObject,
        action: (Project?, String, Long) -> Unit
    ) {
        setProgressVisibility(View.VISIBLE)
        // Captured before the request, so the 402 handling below sees the subscription state at
        // the time the user picked.
        val wasSubscribed = isSubscribed()
        val folderId = Folders.currentFolderId()
        // A template id takes precedence over a format id, matching the choice made in load.
        if (templateId != null) joParams.put("template", templateId)
        else if (formatId != 0L) joParams.put("format", formatId)
        if (folderId != 0L) joParams.put("folder", folderId)
        if (screen == Screen.GENERATED_TEMPLATES) joParams.put("replace_placeholders", true)
        if (hasPartnerParams()) {
            val params = userPrefs().stringValue("prefsKeyWattpadParams")
            // The case-insensitive replace rewrites any casing of "storyId=" to that exact
            // spelling, so the case-sensitive substringAfter finds it. Example:
            // "a=1&STORYID=42&b=2" becomes "a=1&storyId=42&b=2" and yields "42".
            if (params.contains("storyId=", true)) {
                joParams.put(
                    "external_reference",
                    params.replace("storyId=", "storyId=", true).substringAfter("storyId=").substringBefore('&')
                )
            }
        }

        // A retry re-runs the whole request with the same joParams; the puts above overwrite the
        // same keys rather than adding new ones.
        val retry = {
            createProjectFromTemplate(position, templateId, formatId, premium, usingCredit, joParams, action)
        }

        FirestarterK<Any>(
            lifecycleActivity, "brand/companies/%s/designs".format(companyId()), toRequestBody(joParams),
            Servers.current.apiUrl(), requiresResponse = true
        ) { result ->
            val status = result.status
            // Only 201 with a body counts as created.
            if (status == 201 && result.result != null) {
                if (premium && usingCredit > 0 && templateId != null) {
                    Cache.unlockedTemplates.add(templateId)
                    updateItem(position)
                    // Deducts the credits locally and floors the balance at 0. Example: 3 credits
                    // minus 5 used stores 0. The event lets other screens refresh their balance.
                    prefs().putIntValue("prefsKeyCredit", max(0, prefs().intValue("prefsKeyCredit") - usingCredit))
                    Event("cmdNotifyCreditChanged").send(0L)
                }
                val json = result.result as JSONObject
                val projectId = json.getString("encoded_id")
                val project = toProject(json)
                project?.isNew = true
                if (project != null) {
                    // Caches the server's design JSON under the design URL so the editor can open
                    // without fetching it again, and puts the project at the top of its folder.
                    cacheResponse(
                        Servers.current.apiUrl() +
                                "brand/companies/%1\$s/designs/%2\$s".format(userCompanyId(), projectId),
                        json
                    )
                    lifecycleActivity.cacheProject(project, folderId, addToTop = true)
                }
                // The editor only opens while the fragment is alive and its activity is in the
                // foreground; otherwise the project stays created and cached.
                if (isAlive(this@Templates)) {
                    val activity = toolbarActivity(this@Templates)
                    if (activity != null && activity.isInForeground) action(project, projectId, folderId)
                }
                setProgressVisibility(View.GONE)
            } else if (templateId != null && status == 402) {
                if (wasSubscribed && premium) {
                    val template = items.getOrNull(position) as? Template
                    requireCredits(lifecycleActivity, template?.creditsFor(null) ?: 1, template?.let { jsonString(it) }) { retry() }
                } else if (premium) {
                    lifecycleActivity?.let { requireSubscription(it) { retry() } }
                } else if (templateId != retriedTemplateId && templateId != ignoredTemplateId) {
                    setProgressVisibility(View.GONE)
                    reportException(Exception("Create project ${result.status} ${shortened(result.result.toString())}"))
                    retriedTemplateId = templateId
                    onRefresh()
                } else {
                    setProgressVisibility(View.GONE)
                    reportException(
                        Exception(
                            "Create project ${result.status} ${shortened(result.result.toString())} for free template " +
                                    items.getOrNull(position)?.let { jsonString(it) }
                        )
                    )
                    lifecycleActivity?.offerSupport(
                        "create_project_${result.status}_for_free_template",
                        messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                    )
                }
            } else if (!isRestrictedApp(lifecycleActivity)) {
                val networkError = result.networkError
                val reason = "create_project_${result.status}"
                // Network errors and other errors are logged with different first arguments.
                logException(
                    if (networkError) 5 else 6,
                    Exception(
                        "Could not create project with template $joParams: ${result.status} - " +
                                shortened(result.result.toString())
                    )
                )
                if (networkError && toastOnConnectionError) {
                    setProgressVisibility(View.GONE)
                    lifecycleActivity?.offerSupportWithMessage(reason, string(R.string.please_check_your_connection))
                } else if (networkError) {
                    retryDialog(R.string.please_check_your_internet_connection_and_try_again, onOk = { retry() })
                        .showDialog()
                } else {
                    setProgressVisibility(View.GONE)
                    lifecycleActivity?.offerSupport(
                        reason, messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                    )
                }
            }
        }
    }

    override fun createScrollListener() = TemplatesScrollListener(this)

    open val TemplateItem.ad: OurAd?
        get() = (this as? AdTemplateItem)?.ad

    /**
     * Order matters: a GridTemplate is 1, a blank Template with id 0 is 2, any other Template is 0
     * before the ad check, and ads are 100.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item is GridTemplate -> 1
            item is Template -> if (item.id == 0L) 2 else 0
            items[position].isAd -> 100
            else -> 0
        }
    }

    override fun getAdData(item: TemplateItem): OurAd? = item.ad

    fun getAdRowInterval(): Int {
        // Example: the default interval 10 with a MEDIUM layout (factor 2) on a phone in portrait
        // gives (2 + 0) * 10 = 20; landscape or a tablet gives 30.
        val interval = prefs().getInt("prefsKeyTemplatesAdRowInterval", 10)
        return (layoutSize.adIntervalFactor + (if (!isLandscape && !isTablet) 0 else 1)) * interval
    }

    /**
     * Ads are off when picking redirects to another app, or when the stored setting disables them.
     */
    override fun isAdsEnabled() = !redirectToOtherApp && prefs().getBoolean("prefsKeyTemplatesAdsEnabled", true)

    fun loadEditorForProjectAndSetFormatAndParams(
        position: Int,
        item: TemplateItem,
        view: View?,
        format: LayoutFormat?,
        addToProject: Boolean,
        project: Project?,
        templateDocumentId: String?,
        addContent: Boolean,
        params: JSONObject?,
        projectId: String?,
        moveToPageNumber: Int?,
        folderId: Long
    ) {
        logInfo("PickTemplate: loadEditorForProjectAndSetFormatAndParams: pid:${project?.id}, params: $params")
        logInfo("flow: $flow, project: ${project?.id}, format: ${format?.key}, params: $params")
        // The "index" argument is 0-based and the editor page number is 1-based. Example: index 2
        // yields "'page_number': 3, "; a negative index adds no page number.
        val pageNumber = if (indexArg(this) < 0) "" else "'page_number': ${indexArg(this) + 1}, "
        val jsString: String?
        val urlString: String?
        if (hasRestrictedTemplate && (addContent || addToProject)) {
            val firstDesign = project?.designs?.firstOrNull()
            val width: Number = format?.width ?: firstDesign?.width ?: 1024
            val height: Number = format?.height ?: firstDesign?.height ?: 1024
            val unit = format?.unit ?: firstDesign?.unit ?: "px"
            val jsStringFormat = "{ $pageNumber'size': {'width': $width, 'height': $height, 'unit': '$unit'} }"
            jsString = if (addContent) {
                "AppBridge.project.call('design', 'add', $jsStringFormat);"
            } else {
                "AppBridge.project.call('design', 'add', $jsStringFormat" +
                        ").then(function() { AppBridge.design.set('template', $params); });"
            }
            urlString = null
        } else if (!companyAccount && projectId == null && format != null) {
            val baseUrl = Servers.current.webUrl()
            if (params == null && !addToProject) {
                jsString = null
            } else {
                val jsStringFormat =
                    "{ $pageNumber'size' : {'width': ${format.width}, 'height': ${format.height}, 'unit': '${format.unit}'} }"
                jsString = if (addToProject && params != null) {
                    // Formats that the user doesn't have keep their stage size
                    if (Cache.formats.none {
                            it.id == format.id && it.height == format.height && it.width == format.width &&
                                    it.unit == format.unit
                        }) {
                        params.put("keep_stage_size", true)
                    }
                    "AppBridge.project.call('design', 'add', $jsStringFormat" +
                            ").then(function() { AppBridge.design.set('template', $params); });"
                } else if (addToProject) {
                    "AppBridge.project.call('design', 'add', $jsStringFormat);"
                } else {
                    "AppBridge.design.set('template', $params);"
                }
                // Tells the editor to drop its cached state before this script runs.
                Event("cmdEditorClearCache").send(0L)
                log("jsString: $jsString")
            }
            urlString = if (!addToProject) {
                "${baseUrl}editor/create?d=dorderio&clean=true&width=${format.width}&height=${format.height}&unit=${format.unit}"
            } else {
                // The add flow needs an existing project to open. Without one the error is
                // reported, a toast is shown and nothing launches.
                if (project == null) {
                    reportException(Exception("No project in loadEditorForProjectAndSetFormatAndParams add flow"))
                    toastError()
                    return
                }
                "${baseUrl}editor/?id=${project.encodedId}&clean=true"
            }
        } else if (moveToPageNumber != null) {
            jsString = "AppBridge.editor.call('page', 'move_to', {'page_number' : $moveToPageNumber} );"
            urlString = null
        } else if (params != null) {
            // Restricted templates skip setting the template for consumer accounts, and also at
            // the top level of a company account unless the template has exactly one page.
            jsString = if (item is RestrictedTemplate &&
                (!companyAccount || !hasRestrictedTemplate && (item.pages?.size ?: 0) != 1)
            ) null else "AppBridge.design.set('template', $params);"
            urlString = null
        } else {
            jsString = null
            urlString = null
        }

        val restricted = item as? RestrictedTemplate
        // Subclasses can supply a preview through getPreviewUri; here it is null, so it is only
        // consulted when there is a view and no document id.
        val previewUri = if (templateDocumentId == null && view != null) getPreviewUri(view, position, item) else null
        val previewUrl = when {
            templateDocumentId != null -> templateDocumentId
            previewUri != null -> previewUri.toString()
            hasRestrictedTemplate && restricted != null -> {
                // Same page lookup as in load. Example: position 3 with two non-restricted items
                // before it reads pages[1].
                val otherItems = items.subList(0, position).count { it !is RestrictedTemplate }
                restricted.pages!![position - otherItems].previewUrl(restricted, format, project)
            }
            else -> (item as? Template)?.previewUrl(format, project)
        }
        // Only a blank pick with a known format passes a size, which the editor uses to show an
        // empty preview.
        val blankSize = if (item is Template && addContent && format != null) Size(format.width, format.height) else null

        if (canLaunch(this) && !isRestrictedApp(lifecycleActivity)) {
            val transitionName = getTransitionPrefix() + "_" + position
            val activityToStart = lifecycleActivity
            val intent = if (activityToStart != null) {
                createIntent(
                    activityToStart, DesignEditorActivity::class.java,
                    "argProjectId" to (projectId ?: project?.encodedId),
                    "argProject" to project?.let { jsonString(it) },
                    "argFolderId" to folderId,
                    "argUrlString" to urlString,
                    "argPreviewUrl" to previewUrl,
                    "argPreviewBlankSize" to blankSize?.let { jsonString(it) },
                    "argTransitionName" to transitionName,
                    "argOnEditorLoadedJsStringToRun" to jsString,
                    "argCreatedFromTemplate" to true,
                    "argKeepPageOrderOpen" to
                            (!companyAccount && blankSize != null && flow == PickTemplateFlow.EDITOR_ADD_PAGE),
                    "argReopenAppOnFinish" to (projectId != null)
                )
            } else null

            // Flows started outside the editor animate the tapped preview into the editor. The
            // blank label, the image, then a web view and finally the whole cell are tried as the
            // shared view.
            if (flow != PickTemplateFlow.EDITOR_ADD_PAGE && flow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
                var options: Bundle? = null
                if (view != null) {
                    // Without an activity the transition cannot be built, so nothing launches.
                    val activity = lifecycleActivity ?: return
                    val sharedView = view.findViewById<View>(if (blankSize != null) R.id.tvLabel else R.id.ivTemplate)
                        ?: view.findViewById(R.id.wvTemplate)
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity, sharedView ?: view, transitionName
                    ).toBundle()
                }
                startActivityForResult(intent, 9100, options)
            } else {
                // Flows started from the editor bring that editor forward and close the picker
                // with RESULT_OK instead of waiting for a result.
                startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                lifecycleActivity?.let {
                    finishFlow(this)
                    it.setResult(Activity.RESULT_OK)
                }
                lifecycleActivity?.finish()
            }
        }
    }

    override fun isPickingFromAll() = !hasRestrictedTemplate

    override fun onLoadPrepared() {
        // The all-formats list takes a snapshot of the cached formats, which the format extension
        // and layoutSize search.
        if (layoutFormat == null) {
            formats.clear()
            formats.addAll(Cache.formats)
        }
        super.onLoadPrepared()
    }

    fun pausePreloading(preloadQueue: Boolean) {
        // Visible thumbnails load under preloadTag and the background queue under the same tag
        // with "_PRELOAD_QUEUE", so the two can be paused separately.
        var tag = preloadTag
        if (preloadQueue) tag += "_PRELOAD_QUEUE"
        if (preloadQueue) log("Pause image load $tag")
        picasso().pauseTag(tag)
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        // Taps on ad rows are not treated as template picks.
        if (!item.isAd) {
            logInfo("PickTemplate: Tapped template from flow: $flow")
            select(v, position, item)
        }
    }

    /**
     * The shadow view is only used when the fragment is not inside a pager.
     */
    override fun getListShadow(): View? = if (pager == null) view?.findViewById(R.id.vListShadow) else null

    /**
     * The transition prefix also keys Cache.templates, so each format, company and search
     * combination caches its own list.
     */
    open fun getRequestTag(): String = getTransitionPrefix()

    override fun getAdStartPosition(): Int =
        (if (isProPlusApp() && !isFullApp()) getAdRowInterval() else getAdRowInterval() / 4) +
                (if (!canAddPage && !addPageFlow) 0 else 1)

    fun resumePreloading(preloadQueue: Boolean) {
        var tag = preloadTag
        if (preloadQueue) tag += "_PRELOAD_QUEUE"
        if (preloadQueue) log("Resume image load $tag")
        picasso().resumeTag(tag)
    }

    override fun onSearchSubmitted(s: String) = onQueryTextSubmit(s)

    fun select(v: View, position: Int, item: TemplateItem, restrictions: JSONObject? = this.restrictions) {
        try {
            val format = item.format
            // A company-account set or restricted template without known permissions first loads
            // them. The callback calls select again with the result, so this branch is not taken
            // twice.
            if (!redirectToOtherApp && item is RestrictedTemplate && !hasRestrictedTemplate && companyAccount &&
                restrictions == null && (item.isSet || item.isRestricted)
            ) {
                // Fetch the user's permissions for this template before selecting it
                setProgressVisibility(View.VISIBLE)
                val path = "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId(), item.id)
                FirestarterK<Any>(lifecycleActivity, path, env = Servers.current.apiUrl()) { result ->
                    setProgressVisibility(View.GONE)
                    if (result.result != null) {
                        Event("cmdRestrictionsLoaded", data = result.result, id = item.id).send(0L)
                        select(v, position, item, result.result as JSONObject)
                    } else {
                        toastError()
                    }
                }
            } else if (!redirectToOtherApp && item is RestrictedTemplate && !hasRestrictedTemplate && item.isSet &&
                (!companyAccount || restrictions.isAllowed("function_add_page"))
            ) {
                val activity = toolbarActivity(this)
                if (activity != null) {
                    val fragment = screen.create()
                    withArgs(
                        fragment,
                        "argProject" to project?.let { jsonString(it) },
                        "argLayoutFormat" to format?.let { jsonString(it) },
                        "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
                        "index" to indexArg(this),
                        "argPickTemplateFlowType" to flow,
                        "argRestrictedTemplate" to jsonString(item)
                    )
                    if (restrictions != null) {
                        requiredArguments(fragment).putString("argRestrictions", restrictions.toString())
                    }
                    activity.replaceScreen(fragment, R.id.container, Transition.OPEN, true, true)
                }
            } else {
                // A signed-in user without a subscription picking a locked premium template
                // triggers a credit check and a subscription prompt together.
                if (!redirectToOtherApp && item is Template && isSignedIn() && item.isPremium && !isSubscribed() &&
                    item.id !in Cache.unlockedTemplates && (format == null || !format.isUnlocked)
                ) {
                    setProgressVisibility(View.VISIBLE)
                    var subscriptionChecked = false
                    var creditsChecked = false
                    var hasCredits = false
                    var finished = false
                    // load runs only after both callbacks have reported, and finished makes sure
                    // it runs at most once. Credits are charged only when the check found credits
                    // available.
                    val proceed = {
                        if (subscriptionChecked && creditsChecked && !finished) {
                            finished = true
                            setProgressVisibility(View.GONE)
                            load(position, item, v, format, restrictions, if (hasCredits) item.creditsFor(format) else 0)
                        }
                    }
                    lifecycleActivity?.let {
                        fetchCredits(it) { available ->
                            if (!finished) {
                                hasCredits = available
                                creditsChecked = true
                                proceed()
                            }
                        }
                    }
                    lifecycleActivity?.let {
                        requireSubscription(it) {
                            if (!finished) {
                                subscriptionChecked = true
                                proceed()
                            }
                        }
                    }
                    return
                }

                // A grid entry with no photos opens the grid-templates screen instead of the
                // editor.
                if (!redirectToOtherApp && item is GridTemplate && item.photos.length() == 0) {
                    val activity = toolbarActivity(this)
                    if (activity != null) {
                        val fragment = Screen.GRID_TEMPLATES.create()
                        withArgs(
                            fragment,
                            "argProject" to project?.let { jsonString(it) },
                            "argLayoutFormat" to format?.let { jsonString(it) },
                            "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
                            "index" to indexArg(this),
                            "argPickTemplateFlowType" to flow
                        )
                        activity.replaceScreen(fragment, R.id.container, Transition.OPEN, true, true)
                    }
                } else if (!redirectToOtherApp && !isSignedIn()) {
                    toast(R.string.sign_up_today_and_start_designing_right_away)
                } else {
                    // When redirecting, an installed companion app opens the matching create page,
                    // and App.DORDERIO_PRO is preferred over App.DORDERIO. Without either app,
                    // MoreAppsActivity opens.
                    if (redirectToOtherApp && (format != null || item is Template)) {
                        if (App.DORDERIO.isInstalled(this) || App.DORDERIO_PRO.isInstalled(this)) {
                            val uri = Uri.parse(
                                Servers.current.webUrl() + "create/" +
                                        if (format != null) "campaign/" + format.campaignId + "/format/" + format.id
                                        else "format/" + (item as Template).formatId
                            )
                            val intent = Intent("android.intent.action.VIEW", uri)
                            intent.setPackage(
                                (if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else App.DORDERIO).packageName
                            )
                            startActivity(intent)
                            return
                        }
                    }
                    if (redirectToOtherApp) {
                        val activity = lifecycleActivity
                        startActivity(if (activity != null) createIntent(activity, MoreAppsActivity::class.java) else null)
                    } else {
                        val credits = if (item is Template && isSignedIn() && item.isPremium && !isSubscribed() &&
                            item.id !in Cache.unlockedTemplates && (format == null || !format.isUnlocked)
                        ) item.creditsFor(format) else 0
                        load(position, item, v, format, restrictions, credits)
                    }
                }
            }
        } catch (e: Throwable) {
            // Reports the view and list size with the failure, then offers support.
            reportException(Exception("view: $view, position: $position, items.size: ${items.size}", e))
            lifecycleActivity?.offerSupport(throwable = e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the non-editor change and add flows wait for request 9100. The flow ends either
        // way, and the picker closes only when the editor returns RESULT_OK.
        if ((flow == PickTemplateFlow.ADD_PAGE || flow == PickTemplateFlow.CHANGE_TEMPLATE) && requestCode == 9100) {
            finishFlow(this)
            if (resultCode == Activity.RESULT_OK) {
                lifecycleActivity?.setResult(resultCode)
                lifecycleActivity?.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requiredArguments(this)
        // A missing or unknown flow argument keeps the default CREATE.
        flow = args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: flow
        layoutFormat = args.getJsonObject("argLayoutFormat", object : TypeToken<LayoutFormat>() {})
        if (args.containsKey("argRestrictedTemplate")) {
            restrictedTemplate = args.getJsonObject("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        }
        if (args.containsKey("argRestrictions")) {
            restrictions = JSONObject(args.getString("argRestrictions")!!)
        }
        project = args.getJsonObject("argProject", object : TypeToken<Project>() {})
        showAll = args.getBoolean("argShowAll")
        restoreSearchState(args, savedInstanceState)

        // Formats outside of the supported campaigns are opened in another app
        redirectToOtherApp = isLiteApp() || isFullApp() && showAll && (layoutFormat == null ||
                !RemoteConfig.current.supportedCampaignKeys()!!.contains(layoutFormat!!.key) &&
                Cache.campaigns.none { campaign ->
                    RemoteConfig.current.supportedCampaignKeys()!!.contains(campaign.key) &&
                            campaign.formats.any { it.key == layoutFormat!!.key }
                })

        val arguments = arguments
        insidePrintablesCampaign = arguments != null && arguments.getBoolean("argInsidePrintablesCampaign")
        hasStartedPreloadingThumbs =
            savedInstanceState != null && savedInstanceState.getBoolean("HAS_STARTED_PRELOADING_THUMBS")
    }

    override fun onDestroyView() {
        preloadTargets.clear()
        val tag = preloadTag
        picasso().cancelTag(tag)
        picasso().cancelTag(tag + "_PRELOAD_QUEUE")
        super.onDestroyView()
    }

    override fun onEventMainThread(event: Event) {
        when (event.type) {
            "cmdUseCreditOnTemplate" -> {
                // Only events addressed to this fragment instance, matched by hashCode, are
                // handled.
                if (event.number != hashCode()) return
                val data = event.data
                // The data is either the item itself or an Int page index; for an index the item
                // is the restricted template.
                val item = data as? TemplateItem ?: restrictedTemplate ?: return
                // Walks the list, counting restricted rows and skipping other rows, until
                // pageIndex restricted rows precede the target. Example: [blank, ad, R, R, R] with
                // pageIndex 2 finds otherCount 2 and returns 4, the third page.
                val position = (data as? Int)?.let { pageIndex ->
                    // Convert the page index to a position in the list, skipping other items
                    var restrictedCount = 0
                    var otherCount = 0
                    while (restrictedCount < pageIndex) {
                        if (items[restrictedCount + otherCount] is RestrictedTemplate) {
                            restrictedCount++
                            continue
                        }
                        otherCount++
                    }
                    pageIndex + otherCount
                } ?: items.indexOf(item)
                // event.text is passed as the preview document id.
                if (position > -1) load(position, item, templateDocumentId = event.text)
            }
            "cmdNotifyOwnedTemplatesChanged" -> refreshItems()
            else -> super<OurAdList>.onEventMainThread(event)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        val name = layoutFormat?.name
        // Thumbnail preloading starts over unless the new query still matches the format's name.
        if (name == null || !matchesSuggestion(name, query)) {
            synchronized(this) {
                hasStartedPreloadingThumbs = false
            }
        }
        searchQuery = query
        // Clearing the query in the all-formats list closes the search view instead of running an
        // empty search.
        if (query.isEmpty() && layoutFormat == null) {
            toolbarActivity(this)?.toolbar?.collapseActionView()
            clearSearchResults()
        } else {
            refreshSearch()
        }
        return true
    }

    override fun onRefresh() {
        // With rows shown and no search, pull-to-refresh is handed upward to the enclosing pager,
        // or to that pager's own pager when there is one, or to the current screen inside a
        // restricted template.
        if (!isEmpty() && searchQuery.isEmpty()) {
            stopRefreshing()
            var pager = pager
            if (pager != null) {
                (pager as? ScreenFragment)?.pager?.let { pager = it }
                pager!!.refresh()
            } else if (hasRestrictedTemplate) {
                toolbarActivity(this)?.currentScreen?.refresh()
            }
        } else {
            super.onRefresh()
        }
    }

    override fun onResume() {
        updatePreloading(isVisibleToUser)
        super.onResume()
        // The title is only set when the fragment is not part of a pager.
        if (pager == null) lifecycleActivity?.setTitle(R.string.select_a_template)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSearchState(outState)
        outState.putBoolean("HAS_STARTED_PRELOADING_THUMBS", hasStartedPreloadingThumbs)
    }

    fun filterTemplates(items: Collection<TemplateItem>): Collection<TemplateItem> {
        // The COLL micro app without showAll keeps only templates whose name matches "collage",
        // plus unnamed and non-Template items.
        if (microApp == MicroApp.COLL && !showAll) {
            return items.filter {
                val name = (it as? Template)?.name
                name == null || matchesSuggestion(name, "collage")
            }
        }
        return items
    }

    val TemplateItem.format: LayoutFormat?
        get() = layoutFormat ?: (this as? Template)?.let { template -> formats.find { it.id == template.formatId } }

    fun updatePreloading(visible: Boolean) {
        // Visible thumbnails keep loading while the fragment is visible or still peeking in its
        // pager. The background queue loads only while the fragment is visible.
        if (!visible && !isVisibleInPager()) pausePreloading(false)
        else resumePreloading(false)
        if (visible) resumePreloading(true)
        else pausePreloading(true)
    }

    override fun refresh() {
        val format = layoutFormat
        if (format != null) {
            // Replaces the format with the cached copy that has the same key, so changes to it
            // show after a refresh.
            Cache.formats.find { it.key == format.key }?.let { layoutFormat = it }
        }
        super.refresh()
    }

    override fun getItemLayoutId(viewType: Int): Int = when {
        isAdViewType(viewType) -> layoutSize.ourAdLayoutId
        viewType == -1 -> {
            // The base result is not used; the pagination row always uses progress_pagination.
            super.getItemLayoutId(viewType)
            R.layout.progress_pagination
        }
        viewType == 1 -> R.layout.item_blank_or_grid_templates
        viewType == 2 -> R.layout.item_blank_template
        else -> R.layout.item_template
    }

    val preloadTag: String
        get() = (layoutFormat?.key ?: "") + (searchQuery.nullIfEmpty()?.let { it + "_SEARCH" } ?: "") +
                (if (insidePrintablesCampaign) "PRINTABLE_FORMATS" else "")

    /**
     * Pagination is off inside a restricted template, because all its pages come at once from
     * getItems.
     */
    override fun isPaginationEnabled() = !hasRestrictedTemplate && super.isPaginationEnabled()

    val layoutSize: LayoutSize
        get() {
            val format = layoutFormat
            val project = project
            // Without a format or project, the most common formatId among loaded templates decides
            // the shape. HUGE is used when no template or matching format is found.
            val aspectRatio: Double = if (format != null) {
                format.width.toDouble() / format.height
            } else if (project == null) {
                // Use the format that most of the loaded templates have
                val formatId = items.asSequence().mapNotNull { (it as? Template)?.formatId }
                    .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: return LayoutSize.HUGE
                val mostUsed = formats.find { it.id == formatId }
                mostUsed?.let { it.width.toDouble() / it.height } ?: return LayoutSize.HUGE
            } else {
                project.designs.first().width.toDouble() / project.designs.first().height
            }
            // Entries are ordered by falling minAspectRatio, so the first one below the ratio
            // wins. Example: 1080x1920 gives 0.5625, which passes TALL (0.4999) but not HUGE
            // (0.6); 1920x1080 gives 1.78, which is SMALL.
            return LayoutSize.values().first { aspectRatio > it.minAspectRatio }
        }

    override fun getTransitionPrefix(): String =
        super.getTransitionPrefix() + '_' + (if (showAll && canShowAllTemplates()) "dorderio" else companyId()) + '_' +
                (restrictedTemplate?.key ?: layoutFormat?.key) + (if (isSearchFiltered()) "_$searchQuery" else "")

    override fun addItems(items: Collection<TemplateItem>) {
        if (!hasRestrictedTemplate) {
            synchronized(this) {
                hasStartedPreloadingThumbs = false
            }
        }
        // Later pages get the same template filter as the first page and their own ads.
        super.addItems(filterTemplates(items).withAdsAdd(false))
    }

    override fun isSearchBarVisible() = true

    override fun clearSearch(s: String) {}

    override fun isSearchable() = true

    override fun getSpanSizes(): IntArray? = null

    override fun getDelayMillis() = 200L

    override fun isAutoLoad() = false

    /**
     * Hook for subclasses to supply a preview URI for the editor transition; here there is none.
     */
    open fun getPreviewUri(v: View, position: Int, item: TemplateItem): Uri? = null

    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean = true

    override fun onMenuItemActionExpand(item: MenuItem?): Boolean = true

    /**
     * Shared holder for template cells. It sizes the preview at creation and sets the name and the
     * free, locked and set badges in bind, while subclasses load the preview image.
     */
    abstract inner class TemplateBaseViewHolder(val previewView: View, v: View) :
        RecyclerScreenFragment<TemplateItem>.ViewHolder(v, true) {
        val tvFree: TextView = v.findViewById(R.id.tvFree)
        val tvLocked: TextView = v.findViewById(R.id.tvLocked)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvSet: View = v.findViewById(R.id.tvSet)

        init {
            previewView.setRightCellSize()
            // Pro-plus builds label locked templates with the pro-plus text.
            if (isProPlusApp()) tvLocked.setText(R.string.pro_plus)
        }

        override fun bind(position: Int, item: TemplateItem) {
            val format = item.format
            val template = item as Template
            previewView.transitionName = getTransitionPrefix() + "_" + position
            val restricted = item as? RestrictedTemplate
            // A template counts as unlocked through a subscription, an unlocked format or an
            // earlier purchase recorded in Cache.unlockedTemplates.
            val unlocked = isSubscribed() || format != null && format.isUnlocked || template.id in Cache.unlockedTemplates
            // In the all-formats list each cell takes its own height from its format or from the
            // size PreloadTarget recorded.
            if (layoutFormat == null && project == null) {
                previewView.setRightCellSize(format = format, size = item.size)
            }
            bindPreview(position, template, restricted, format)
            if (companyAccount) {
                tvName.text = template.name
                val name = template.name
                tvName.visibility =
                    if (!name.isNullOrEmpty() && !hasRestrictedTemplate && restricted != null) View.VISIBLE else View.GONE
            }
            // Free and locked badges only show to consumer accounts and only for templates that
            // are not already unlocked.
            tvFree.visibility = if (!template.isPremium && !companyAccount && !unlocked) View.VISIBLE else View.GONE
            tvLocked.visibility = if (template.isPremium && !companyAccount && !unlocked) View.VISIBLE else View.GONE
            // The set badge only shows at the top level, where tapping a set opens its pages.
            tvSet.visibility =
                if (hasRestrictedTemplate || restricted == null || !restricted.isSet) View.GONE else View.VISIBLE
        }

        abstract fun bindPreview(position: Int, template: Template, restricted: RestrictedTemplate?, format: LayoutFormat?)
    }

    inner class TemplateViewHolder(v: View, val ivTemplate: ImageView = v.findViewById(R.id.ivTemplate)) :
        TemplateBaseViewHolder(ivTemplate, v) {

        override fun bindPreview(position: Int, template: Template, restricted: RestrictedTemplate?, format: LayoutFormat?) {
            // Tagging with preloadTag lets pausePreloading(false) pause these visible loads.
            loadImage(position) {
                picasso().load(template.previewUrl(format, project)).tag(preloadTag).into(ivTemplate)
            }
        }
    }

    inner class LabelViewHolder(v: View) : RecyclerScreenFragment<TemplateItem>.ViewHolder(v, true) {
        val tvLabel: View = v.findViewById(R.id.tvLabel)
        val tvSize: TextView? = v.findViewById<View>(R.id.tvSize) as? TextView

        init {
            // In a multi-column list without a header the label fills its row's height. A
            // blank-page label takes the normal cell size, and the others get 24dp extra.
            if (!isHeaderVisible() && getSpanCount() != 1) {
                tvLabel.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            } else if (canAddPage) {
                tvLabel.setRightCellSize()
            } else {
                tvLabel.setRightCellSize(dp(24))
            }
        }

        override fun bind(position: Int, item: TemplateItem) {
            tvLabel.transitionName = getTransitionPrefix() + "_" + position
            tvSize?.text = item.format?.sizeLabel
        }
    }

    /**
     * Sizes an ad cell like a template cell using calcCellSize(null, null), which uses the
     * project's ratio or a square, plus 10dp.
     */
    class OurAdViewHolder(recycler: Templates, v: View) : OurAdList.AdViewHolder<TemplateItem>(recycler, v) {
        init {
            recycler.onRecyclerViewReady {
                val templates = this@OurAdViewHolder.recycler as? Templates
                if (templates != null) {
                    val params = v.layoutParams as ViewGroup.MarginLayoutParams
                    val rowSpan = templates.layoutSize.rowSpan(templates.isLandscape, templates.isTablet)
                    val height = templates.fitCellSize(
                        templates.calcCellSize(null, null), this, extraHeight = dp(10),
                        heightOffset = paddingTop - this.height
                    ).height.toInt()
                    params.height = height
                    // Wide layouts let an ad span several rows. Example: a height of 300 with 8px
                    // top and bottom margins and rowSpan 2 gives (8 + 8 + 300) * 2 = 632.
                    if (rowSpan > 1) {
                        params.height = params.topMargin + params.bottomMargin + height
                        params.height = params.height * rowSpan
                    }
                    // A single-column ad is never shorter than the ad view's own height.
                    if (params.height < adView.layoutParams.height && recycler.getSpanCount() == 1) {
                        params.height = adView.layoutParams.height
                    }
                    v.requestLayout()
                }
            }
        }
    }

    /**
     * Preload target for a template thumbnail. It removes itself from preloadTargets when done,
     * stores the image at cachePath when one is given, and records the bitmap size for cell
     * sizing.
     */
    open inner class PreloadTarget(val template: TemplateItem, val url: String, val cachePath: String? = null) : Target {

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            preloadTargets.remove(cachePath ?: url)
            logVerbose("Fail image load ${preloadTag}_PRELOAD_QUEUE")
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            preloadTargets.remove(cachePath ?: url)
            logVerbose("Success image load ${preloadTag}_PRELOAD_QUEUE")
            if (cachePath != null) cacheImage(lifecycleActivity, url, cachePath)
            // Only the all-formats list needs measured sizes, because its cells have no shared
            // format.
            if (layoutFormat == null && bitmap != null) template.size = Size(bitmap.width, bitmap.height)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    class TemplatesScrollListener(templates: Templates) : FragmentScrollListener<Templates>(templates) {
        val isGrid = templates.screen == Screen.GRID_TEMPLATES

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            val templates = fragment() ?: return
            // When scroll preloading is not allowed, both loaders pause as soon as a drag starts.
            if (newState != RecyclerView.SCROLL_STATE_IDLE && !isScrollPreloadAllowed(templates.lifecycleActivity)) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    templates.pausePreloading(false)
                    templates.pausePreloading(true)
                }
            } else {
                // Otherwise visible thumbnails resume if the page shows in the pager. The
                // background queue resumes only when scrolling is idle and the fragment is
                // visible, and pauses on a drag.
                if (templates.isVisibleInPager()) templates.resumePreloading(false)
                if (templates.isVisibleToUser && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    templates.resumePreloading(true)
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    templates.pausePreloading(true)
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The bottom is reached when the list can no longer scroll down but can scroll up, so
            // a list that cannot scroll at all is not counted.
            if (!recyclerView.canScrollVertically(1) && recyclerView.canScrollVertically(-1)) {
                val templates = fragment()
                if (templates != null && !templates.hasMoreItems()) {
                    val format = fragment()?.layoutFormat?.let { if (it.isCustom) "custom" else it.key }
                    val event = (if (isGrid) "Grid t" else "T") + "emplates bottom reached"
                    // The analytics property is the format key, or "custom" for a custom format,
                    // and otherwise the search query; nothing is tracked once the fragment is
                    // gone.
                    val pair = if (format != null) "format" to format
                    else "query" to (fragment()?.searchQuery ?: return)
                    Analytics.track(event, mapOf(pair))
                }
            }
        }
    }

    /**
     * Shape classes chosen by aspect ratio. Each sets the ad interval factor, the ad layout and
     * the number of rows an ad spans.
     */
    enum class LayoutSize(
        val minAspectRatio: Double,
        val adIntervalFactor: Int,
        @LayoutRes val ourAdLayoutId: Int,
        private val rowSpanPortrait: Int = 1,
        private val rowSpanPhoneLandscape: Int = 1,
        private val rowSpanTabletLandscape: Int = 1
    ) {
        HAIRLINE(30.0, 6, R.layout.item_our_ad_template_thin, 6, 4, 4),
        THINNEST(15.0, 5, R.layout.item_our_ad_template_thin, 3, 2, 3),
        THINNER(9.0, 4, R.layout.item_our_ad_template_thin, 2, 1, 2),
        THIN(4.0, 3, R.layout.item_our_ad_template_thin),
        TINY(2.5, 4, R.layout.item_our_ad_template_thin),
        SMALL(1.5, 3, R.layout.item_our_ad_template),
        MEDIUM(1.0, 2, R.layout.item_our_ad_template),
        LARGE(0.75, 2, R.layout.item_our_ad_template),
        HUGE(0.6, 2, R.layout.item_our_ad_template),
        TALL(0.4999, 2, R.layout.item_our_ad_template),
        COLUMN(0.0, 2, R.layout.item_our_ad_template);

        fun rowSpan(landscape: Boolean, tablet: Boolean): Int =
            if (minAspectRatio < THINNER.minAspectRatio) 1
            else if (!landscape) rowSpanPortrait
            else if (!tablet) rowSpanPhoneLandscape
            else rowSpanTabletLandscape
    }
}
