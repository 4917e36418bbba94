/*
 * A fragment that shows a project's pages as a strip of thumbnails and tracks which page is
 * selected. The strip is vertical in landscape and horizontal otherwise. The selected index comes
 * from saved state or the arguments, is reapplied once items load, and changes through a thumbnail
 * tap or a "cmdPageSelected" event, and each change posts that event again. Thumbnails come either
 * from a PDF page renderer or from a URL load, and a failed URL load pings for the page. A later
 * "cmdOnTheFlyJpegIsNowThere" event marks that page loaded and scrolls to it, while
 * "cmdUpdateProject" replaces the project and reloads the list.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.core.base.colorOf as colorRes
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.insetStart
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.placeholder
import com.dorderio.app.utilities.scaleToFit
import com.dorderio.app.utilities.test.viewer
import com.dorderio.core.base.popToRoot
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.getParcelableArg
import com.dorderio.core.util.into
import com.dorderio.core.util.loadPadded
import com.dorderio.core.util.putParcelableArg
import com.dorderio.core.util.resize
import com.dorderio.core.util.setTooltip
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import com.dorderio.core.base.recycler.SpacingDecoration
import com.dorderio.core.util.args as getArgs
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.logDebug as d
import render.loadPageImage as renderPageImage
import com.dorderio.core.util.logWarning as w
import com.dorderio.menus.R.id as ViewIds
import pages.Page
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ViewerOverview : RecyclerFragment<Page>() {
    /**
     * Set in onCreate from the "argProject" argument, falling back to an empty Project(), and
     * replaced by "cmdUpdateProject" events.
     */
    private lateinit var project: Project
    /**
     * Zero-based index of the selected page, saved under "index" so it survives recreation.
     */
    private var pageIndex = 0
    /**
     * Ids of pages reported ready by the JPEG event. Membership sets the last argument of the
     * image modification and stops failure pings. The ConcurrentHashMap backing lets it be read
     * and written from different threads.
     */
    private val loadedIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    override val screen = Screen.VIEWER_OVERVIEW

    /**
     * The scroll is restored only for a valid index: with pageIndex 5 and 3 items, the items are
     * set but nothing scrolls and the indicator is not refreshed.
     */
    override fun onItemsLoaded(items: Collection<Page>) {
        setItems(items)
        if (pageIndex in 0 until items.size) {
            scrollTo(pageIndex)
            refreshPageIndicator()
        }
    }

    private fun selectPage(index: Int) {
        // An index equal to the current one is ignored, so if this fragment receives its own
        // posted "cmdPageSelected" event, nothing happens a second time.
        if (index != pageIndex && index in 0 until items.size) {
            d("Viewer onPageSelect: $index")
            pageIndex = index
            scrollTo(index)
            refreshPageIndicator()
            Event("cmdPageSelected", index).post()
        }
    }

    override fun onPrepareRecycler() {
        // initRecycler must run first so layoutManager exists before its orientation is changed;
        // landscape keeps the default orientation.
        initRecycler()

        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = getArgs()
        // A missing or unreadable argument leaves an empty Project rather than null.
        project = args.getParcelableArg("argProject", object : TypeToken<Project>() {}) ?: Project()
        // Saved state wins only if it actually holds "index", because Bundle.getInt returns 0 for
        // a missing key and would otherwise override the argument.
        pageIndex = savedInstanceState?.takeIf { it.containsKey("index") }?.getInt("index") ?:
            args.getInt("index")
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        viewer.pageList.set(recyclerView)
        // Cleared on every new view, so ready flags from an earlier view do not carry over.
        loadedIds.clear()

        // The strip grows by the insets: in portrait, a top inset of 24 and an overview size of
        // 120 give a height of 144 with width 0. Landscape uses the start inset for the width
        // instead.
        recyclerView.setOnApplyWindowInsets { windowInsets ->
            layoutParams.width = if (isLandscape) insetStart(windowInsets) + dimenPx(R.dimen.viewer_overview_size) else 0
            layoutParams.height = if (isLandscape) 0 else windowInsets.systemWindowInsetTop + dimenPx(R.dimen.viewer_overview_size)
            setPaddingRelative(insetStart(windowInsets), windowInsets.systemWindowInsetTop, 0, paddingBottom)
        }

        // The original margin is captured once, outside the listener, so repeated inset dispatches
        // do not stack: margin 16 plus inset 24 gives 40 every time.
        requireView().findViewById<FloatingActionButton>(ViewIds.bClose).let { button ->
            val initialMargin = (button.layoutParams as ViewGroup.MarginLayoutParams).topMargin

            requireView().findViewById<FloatingActionButton>(ViewIds.bClose).setOnApplyWindowInsets { windowInsets ->
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = initialMargin + windowInsets.systemWindowInsetTop
                requestLayout()
            }
        }

        requireView().findViewById<FloatingActionButton>(ViewIds.bClose).setTooltip(R.string.fullscreen)
        requireView().findViewById<FloatingActionButton>(ViewIds.bClose).setOnClickListener {
            // Popping only while the fragment is alive avoids touching the fragment manager after
            // it has gone.
            if (isAlive)
                parentFragmentManager.popToRoot()
        }

        recyclerView.addItemDecoration(SpacingDecoration(this, 64))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so onCreate prefers it over the argument on recreation.
        outState.putInt("index", pageIndex)
    }

    val selectedPosition get() = pageIndex.toItemPosition
    /**
     * Compares the raw page index with the adapter position, without the conversion
     * selectedPosition applies.
     */
    override fun isItemSelected(position: Int) = position == pageIndex
    override val isSelectionEnabled = true
    override val isPagingEnabled = true

    override val layoutId get() = R.layout.fragment_viewer_overview

    override fun isFilterEnabled() = false
    /**
     * reloadItems after a project update re-reads this list.
     */
    override fun getPageItems() = project.pages

    override fun onEmptyList() { }

    override fun getItemLayoutId(position: Int) = R.layout.item_page_viewer

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onItemClick(v: View, position: Int) = selectPage(position)

    inner class ViewHolder(v: View) : ItemHolder(v, true) {
        // The item view's layout params must be MarginLayoutParams, or this cast throws.
        val margins: ViewGroup.MarginLayoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
        val image: ImageView = v.findViewById(R.id.ivPage)

        override fun onClick(position: Int, item: Page) {
            // Page numbers passed to the project are 1-based, hence position + 1.
            project.cancelPingForPage(position + 1, item)
        }

        override fun bind(position: Int, item: Page) = withPosition(position) {
            // Only margins across the strip count. In landscape, left 8 plus right 8 give
            // horizontalPadding 16 and verticalPadding 0; portrait uses top plus bottom instead.
            val horizontalPadding = (margins.leftMargin + margins.rightMargin).takeIf { isLandscape } ?: 0
            val verticalPadding = (margins.topMargin + margins.bottomMargin).takeUnless { isLandscape } ?: 0

            val scaledSize = scaleToFit(
                desiredSize = Size(item.width, item.height),
                horizontalPadding = horizontalPadding,
                verticalPadding = verticalPadding
            )

            // An unknown scaled size (0) falls back to filling the cross axis: landscape uses
            // MATCH_PARENT width with WRAP_CONTENT height, and portrait uses the reverse.
            image.layoutParams.width = if (scaledSize.width > 0f) scaledSize.width.toInt() else if (isLandscape) MATCH_PARENT else WRAP_CONTENT
            image.layoutParams.height = if (scaledSize.height > 0f) scaledSize.height.toInt() else if (isLandscape) WRAP_CONTENT else MATCH_PARENT
            image.requestLayout()

            // Shared by both load paths. Projects created without opening skip Picasso's network
            // and memory stores. A known size gives a resize with centerInside and a placeholder
            // of that size; otherwise the request is padded with the same margins.
            val modification = fun Recycler<*>.(request: RequestCreator, withAnimAndLoadingImg: Boolean) {
                if (project.wasCreatedWithoutOpening)
                    request.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                if (scaledSize.width > 0f && scaledSize.height > 0f)
                    request.resize(scaledSize.width, scaledSize.height).centerInside().into(
                        context().placeholder(scaledSize, colorRes(R.color.image_loading_background)),
                        withAnimAndLoadingImg
                    )
                else
                    request.loadPadded(this, horizontalPadding = horizontalPadding, verticalPadding = verticalPadding)
            }

            // Rendering can finish later, so the callback looks the fragment up again through the
            // holder's recycler and applies the modification only while it is alive.
            if (project.isRawPdf) {
                (recycler?.fragment as? ViewerOverview)?.let { fragment ->
                    fragment.lifecycleActivity?.let { activity ->
                        activity.renderPageImage(fragment.project, position, image, size = RenderSize.SMALL) { request, withAnimAndLoadingImg ->
                            (this@ViewHolder.recycler?.fragment as? ViewerOverview)?.let { recycler ->
                                if (recycler.isAlive)
                                    recycler.recycler?.modification(request, withAnimAndLoadingImg)
                            }
                        }
                    }
                }
            } else {
                // The URL comes from the page with a "/344/" segment, and the ready flag is read
                // at display time.
                loadImage(
                    url = item.displayUrl("/344/"),
                    content = image,
                    holder = this@ViewHolder,
                    displayImage = {
                        modification(this, it, (fragment as ViewerOverview).loadedIds.contains(item.id))
                    },
                    onFail = { isCanceled ->
                        w("onPageLoadFailed: ${item.debugName()}")

                        ((recycler?.fragment as? ViewerOverview)?.takeUnless { isCanceled })?.let { fragment ->
                            if (itemPosition == position && item.id !in fragment.loadedIds) {
                                // A ping is sent only for a non-canceled failure, while the holder
                                // still shows the same position and the page is not already marked
                                // ready, so a rebound holder does not ping for the wrong page.
                                val project = fragment.project
                                fragment.lifecycleActivity?.let { activity ->
                                    project.pingAndNotifyForProjectPage(
                                        activity,
                                        position + 1,
                                        item
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.type) {
            "cmdUpdateProject" -> {
                // Equality with the current project selects the event, then the event's instance
                // replaces it. It is written back into the arguments so a recreated fragment
                // starts with the new data.
                if (event.project == project) {
                    project = event.project!!
                    arguments?.putParcelableArg("argProject", project)
                    reloadItems()
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The event's string carries the encoded project id. A linear scan finds the page
                // with the matching id, and if none matches, nothing changes.
                val projectId = event.string
                if (projectId == project.encodedId) {
                    var displayedItem: Page? = null

                    for (p in items) {
                        if (event.pageId == p.id) {
                            displayedItem = p
                            break
                        }
                    }

                    if (displayedItem != null) {
                        // Only an explicit false marks the page ready; true or null still scrolls
                        // but leaves the set unchanged.
                        if (event.boolean == false)
                            loadedIds.add(displayedItem.id)

                        scrollToItem(items.indexOf(displayedItem))
                    }
                }
            }
            "cmdPageSelected" -> selectPage(event.int)
        }
    }
}
