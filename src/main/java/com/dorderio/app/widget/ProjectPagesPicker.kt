/*
 * Shows a project's pages as a thumbnail grid in a dialog or sheet and reports the picked page
 * indexes by posting a cmdPagesSelected Event addressed to callerId, or cmdPagesSelectionCancelled
 * when closed any other way. onCreate reads the flow flags, the project and the selection from
 * arguments or saved state, and the per-index selected array then drives both bind and the accept
 * button. In schedule and single-selection flows one tap posts the result and dismisses; otherwise
 * taps toggle flags and the positive button posts every flagged index. Thumbnails come from a PDF
 * render or from a URL; a URL load that succeeds without fading in starts pinging for that page. A
 * later cmdOnTheFlyJpegIsNowThere event puts the page id into pageIdsToRefresh so its next load
 * counts as final.
 */
package com.dorderio.app.widget

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProject
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.setupImageRequest
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.projectPagePicker
import com.dorderio.core.fragment.RecyclerDialogFragment as Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment as RecyclerScreenFragment
import com.dorderio.core.util.getObject
import com.dorderio.core.util.putObject
import com.dorderio.core.view.Button
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import fragment.acceptButtonTextArgument
import com.dorderio.core.util.args
import fragment.callerIdArgument
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.toolbarActivity
import pages.Page
import render.loadPageImage
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.base.appConfiguration
import com.dorderio.core.base.colorOf as color
import com.dorderio.core.base.dp as dpAsPx
import resources.pageLabel
import com.dorderio.core.base.screenSize
import com.dorderio.core.base.resString as stringResource
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ProjectPagesPicker : RecyclerScreenFragment<Page>() {

    private companion object {
        /**
         * Argument keys read in onCreate; a true argScheduleFlow also forces singleSelectionFlow
         * on.
         */
        const val argSingleSelectionFlow = "argSingleSelectionFlow"
        const val argScheduleFlow = "argScheduleFlow"
    }

    lateinit var project: Project

    /**
     * One flag per page index, restored from saved state under "item" when present; in schedule
     * flow it is empty, and bind does not read it there.
     */
    lateinit var selected: BooleanArray

    lateinit var callerId: String

    lateinit var acceptButtonText: String

    var accepted = false

    var scheduleFlow = false

    var singleSelectionFlow = false

    /**
     * Page ids whose freshly generated JPEG should be shown as final; backed by ConcurrentHashMap
     * so reads and adds need no outside locking, and emptied on every onCreateView.
     */
    val pageIdsToRefresh: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    inner class ViewHolder(v: View) : ItemHolder(v) {
        val cardView: CardView = v.findViewById(R.id.flPreview)
        val image: ImageView = v.findViewById(R.id.ivPage)
        val label: TextView = v.findViewById(R.id.tvPage)
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)

        override fun onClick(position: Int, item: Page) {
            // Page numbers passed to the project are 1-based, so index 0 is page 1.
            project.cancelPingForPage(position + 1, item)
        }

        override fun bind(position: Int, item: Page) {
            // Schedule flow never shows selection marks, whatever the array holds.
            val isSelected = !scheduleFlow && selected[position]
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE

            bindImage(position) {
                // Request tweak shared by both load paths: for projects created without opening,
                // Picasso is told not to store the image in its disk or memory cache, so a later
                // load goes back to the source; then the common setup adds 12dp rounded corners.
                val modification: Recycler<Page>.(RequestCreator, Boolean) -> Unit = { creator, fadeIn ->
                    if (this@ProjectPagesPicker.project.wasCreatedWithoutOpening) {
                        creator.networkPolicy(NetworkPolicy.NO_STORE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                    }

                    creator.setupImageRequest(item, this, cornerRadius = 12.dpAsPx, fadeIn = fadeIn)
                }

                // Loading background stays until a successful load clears it to transparent in the
                // success branch below.
                cardView.setCardBackgroundColor(this@ProjectPagesPicker.color(R.color.image_loading_background))

                if (project.isRawPdf) {
                    lifecycleActivity?.loadPageImage(project, position, image, size = RenderSize.SMALL) { creator, fadeIn ->
                        val picker = this@ViewHolder.recycler as? ProjectPagesPicker
                        // The callback can arrive after the holder's recycler has changed or
                        // detached, so the tweak is applied only to an attached picker.
                        if (picker != null && picker.isAttached)
                            picker.modification(creator, fadeIn)
                    }
                } else {
                    val url = item.getUrl("/344/")

                    loadImage(
                        url,
                        image,
                        holder = this,
                        modification = { creator ->
                            modification(this, creator, (this as ProjectPagesPicker).pageIdsToRefresh.contains(item.id))
                        },
                        success = { fadeIn ->
                            val picker = recycler as? ProjectPagesPicker

                            if (picker != null) {
                                // itemPosition == position guards against recycled holders: if
                                // this holder was rebound from position 3 to 7 before the load
                                // finished, the result for 3 is ignored.
                                when {
                                    (fadeIn || picker.pageIdsToRefresh.contains(item.id)) &&
                                            itemPosition == position -> // Special case - reloading after the JPEG was saved to the server
                                        cardView.setCardBackgroundColor(Color.TRANSPARENT)
                                    !fadeIn && itemPosition == position -> { // We don't have the image - start pinging it
                                        val project = picker.project
                                        picker.lifecycleActivity?.let {
                                            // Pinging uses the 1-based page number, so position 0
                                            // pings page 1.
                                            project.pingAndNotifyForProjectPage(it, position + 1, item)
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
            }

            // Labels are 1-based as well.
            label.text = pageLabel(position + 1)
        }
    }

    override val columnCount: Int
        get() {
            val size = toolbarActivity?.screenSize ?: screenSize(appConfiguration(), true, null)
            val columnWidth = 100.0f
            // Example: a width of 1080 gives 1080 / 100 = 10.8, so 10 columns, or 5 when
            // orientation is 2.
            val columns = size.x / columnWidth / (if (orientation == 2) 2 else 1)
            // The fallback of 2 applies only when the quotient is not positive, such as a width of
            // 0.
            return if (columns > 0) columns.toInt() else 2
        }

    override val layoutId
        get() = when {
            // scheduleFlow is checked first because it also sets singleSelectionFlow.
            scheduleFlow -> R.layout.dialog_options
            singleSelectionFlow -> R.layout.fragment_static_list
            else -> R.layout.dialog_project_pages_picker
        }

    override val title = "Project Pages Picker"

    override val hintTextId get() = when {
        // 0 means no hint; onCreateView sets the title text only for a non-zero id.
        scheduleFlow -> R.string.tap_page_to_schedule
        singleSelectionFlow -> R.string.tap_pages_to_select_them
        else -> 0
    }

    override val dialogType
        get() = if (scheduleFlow || singleSelectionFlow) DialogScreenFragment.Type.SHEET else DialogScreenFragment.Type.DIALOG

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Page> = ViewHolder(v)

    override fun getItemLayoutId(viewType: Int) = R.layout.item_page_order

    override fun isPullToRefreshEnabled() = true

    override val mustReload get() = project.mustReload

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBooleanArray("item", selected)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        scheduleFlow = args.getBoolean(argScheduleFlow)
        singleSelectionFlow = scheduleFlow || args.getBoolean(argSingleSelectionFlow)
        // Project is read back with a Gson TypeToken; without it a default Project is used, and
        // onCreateView dismisses when its id is empty.
        project = arguments?.getObject("argProject", object : TypeToken<Project>() {}) ?: Project()
        // Saved state wins over the defaults. Example: 5 thumbnails and index 2 start as [false,
        // false, true, false, false].
        selected = savedInstanceState?.getBooleanArray("item")
            ?: if (scheduleFlow) BooleanArray(0) else BooleanArray(project.pageThumbUrls.size).apply {
                this[args.getInt("index")] = true
            }
        // The caller id must be supplied; `!!` throws when it is absent.
        callerId = callerIdArgument!!
        acceptButtonText = acceptButtonTextArgument ?: stringResource(android.R.string.ok)
    }

    override fun refreshFromNetwork() {
        setProgressVisibility(View.VISIBLE)

        fetchProject(lifecycleActivity, project.id) { project ->
            setProgressVisibility(View.GONE)

            if (project != null) {
                // The fetched project replaces the current one and is written back to the
                // arguments, so a recreated fragment starts from the fresh copy.
                this.project = project
                arguments?.putObject("argProject", project)
                lifecycleActivity.cacheProject(project)
                refreshAdapter()
                onRefreshFinished()
            } else {
                onRefreshFinished()
                showErrorToast()
                // A failed fetch ends the refresh, shows an error and closes the picker.
                dismiss()
            }
        }
    }

    override fun getPageItems() = project.pages

    override fun isItemSelected(position: Int) = selected[position]

    override fun onItemClick(item: View, i: Int) {
        if (singleSelectionFlow) {
            // accepted is set before dismiss so onDismissed does not also post a cancellation.
            accepted = true
            Event("cmdPagesSelected", callerId, data = intArrayOf(i)).post(0L)
            dismiss()
        } else {
            selected[i] = !selected[i]
            // The page index is mapped to its adapter position before refreshing the single cell.
            refreshItem(toAdapterPosition(i))
        }
    }

    override fun buildDialog(db: AlertDialog.Builder) {
        db.setPositiveButton(acceptButtonText) { _, _ ->
            accepted = true

            Event(
                "cmdPagesSelected",
                callerId,
                data = (0 until project.pageThumbUrls.size).filter { selected[it] }.toIntArray()
            ).post(0L)
        }

        // Cancel does nothing itself; onDismissed posts the cancellation because accepted stays
        // false.
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        projectPagePicker.button.selectAll.set(view?.findViewById<Button>(ViewIds.bSelectAll))
        projectPagePicker.pageList.set(recyclerView)
        // The list is at least half the screen height tall.
        recyclerView.minimumHeight = screenSize(appConfiguration(), false, null).y / 2

        if (hintTextId != 0)
            view?.findViewById<com.dorderio.core.view.TextView>(ViewIds.tvTitle)?.setText(hintTextId)

        pageIdsToRefresh.clear()

        if (project.id.isEmpty()) {
            // dismissAllowingStateLoss does not throw when the instance state has already been
            // saved.
            dismissAllowingStateLoss()
        } else if (!singleSelectionFlow) {
            view!!.findViewById<Button>(ViewIds.bSelectAll).setOnClickListener {
                // Select all sets every flag and reloads all items so each cell redraws its mark.
                selected.fill(true)
                reloadItems()
            }
        }
    }

    override fun onDismissed() {
        // `accepted` is set by the positive button or a single-selection tap. Every other way of
        // closing reports a cancellation.
        if (!accepted)
            Event("cmdPagesSelectionCancelled", callerId).post(0L)
    }

    override fun onDialogShown(dialog: AlertDialog) {
        projectPagePicker.button.confirm.set(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        popup.button.cancel.set(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
    }

    /**
     * Only cmdOnTheFlyJpegIsNowThere for this project's id is handled; events for other projects
     * or other names are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdOnTheFlyJpegIsNowThere" -> { // Local refresh
                if (event.id == project.id) {
                    // The page is matched by id, not by position, and nothing happens if no loaded
                    // page has that id.
                    val page = items.find {
                        event.pageId == it.id
                    }

                    if (page != null) {
                        // Comparing with false means a null isPending leaves the set unchanged.
                        if (event.isPending == false)
                            pageIdsToRefresh += page.id // Show the next load of this page as final, without pinging again

                        // selectItem gets the page's current index in items.
                        selectItem(items.indexOf(page))
                    }
                }
            }
        }
    }
}
