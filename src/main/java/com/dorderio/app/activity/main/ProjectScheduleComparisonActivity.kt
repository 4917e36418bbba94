/*
 * Shows each scheduled post beside the current design of the project page it came from, and lets
 * the user mark per post whether to take the new design. onCreate reads the project and posts from
 * the intent and restores the per-row flags before the base setup runs, and onCreateView then
 * wires the two buttons and empties the set of updated page ids. The useNewVersion array, indexed
 * by item position, is shared by the row holders, the submit label and the saved state. Events
 * handled in onEventMainThread add page ids to that set and rebind matching rows, and each row
 * checks the set when it loads its images.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dp as dpAsPx
import com.dorderio.core.util.TextViewUtils
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.placeholderAndError
import com.dorderio.app.utilities.test.updateScheduledPosts
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.getTypedExtra
import com.dorderio.core.util.getTypedObject
import com.dorderio.core.util.showHint
import com.dorderio.core.util.withCacheKey
import com.dorderio.core.view.Button
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import com.dorderio.menus.R.id as ViewIds
import viewholder.ScheduledPostHeaderViewHolder
import model.ScheduledPost
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class ProjectScheduleComparisonActivity : RecyclerActivity<ScheduledPost>() {

    lateinit var project: Project
    lateinit var scheduledPosts: List<ScheduledPost>
    lateinit var useNewVersion: BooleanArray
    /**
     * Holds page ids whose image was reported ready with a false flag; it is backed by a
     * concurrent map so image callbacks and event handling can touch it without extra locking.
     */
    val updatedPostIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.extras?.getTypedObject("argProject", object : TypeToken<Project>() {}) ?: Project()
        scheduledPosts = intent.getTypedExtra("item", object : TypeToken<List<ScheduledPost>>() {}) ?: emptyList()
        // A restored array keeps the user's toggles across recreation; otherwise a new array
        // starts with one false slot per post.
        useNewVersion = savedInstanceState?.getBooleanArray("USE_NEW_VERSION") ?: BooleanArray(scheduledPosts.size)

        // The fields are filled before super.onCreate so they are already set when the base class
        // setup runs.
        super.onCreate(savedInstanceState)

        // Exactly one post gets the singular title; zero or several get the plural one.
        setTitle(if (scheduledPosts.size == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts)
    }

    override fun getFooterItems() = scheduledPosts

    override fun onCreateView(savedInstanceState: Bundle?) {
        boot(savedInstanceState)
        refresh()

        updateScheduledPosts.postComparisonList.set(recyclerView)

        val leaveAsIs = findViewById<Button>(ViewIds.bSkip).also { updateScheduledPosts.button.leaveAsIs.set(it) }
        val update = findViewById<Button>(ViewIds.bSubmit).also { updateScheduledPosts.button.update.set(it) }

        // Emptied each time the view is built, so ids from an earlier view do not make rows load
        // the original image.
        updatedPostIds.clear()
        updateSubmitLabel()

        leaveAsIs.setOnClickListener { finish() }

        fun clearSelections() {
            for (i in useNewVersion.indices)
                useNewVersion[i] = false

            notifyListChanged()
            updateSubmitLabel()
        }

        // The picked posts get a new image of the design; with none picked, every post is picked.
        update.setOnClickListener(SubmitClickListener(this))
    }

    /**
     * A ready-image event counts only when its data equals this project's encoded id; every listed
     * post whose pageId equals the event key is rebound, and only an explicit false flag (not
     * null) marks that page as updated.
     */
    fun onEventMainThread(event: Event) {
        when (event.type) {
            "cmdOnTheFlyJpegIsNowThere" -> {
                if (event.data == project.encodedId) {
                    val modified = items.filter { event.key == it.pageId }

                    modified.forEach {
                        if (event.flag == false)
                            updatedPostIds += it.pageId

                        refreshItem(it)
                    }
                }
            }
            "cmdEditorCloseAndGo" -> {
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBooleanArray("USE_NEW_VERSION", useNewVersion)
    }

    /**
     * The label reads done as soon as any flag is true, e.g. flags [false, true] give done, and
     * all false gives the update action.
     */
    fun updateSubmitLabel() {
        findViewById<TextView>(ViewIds.bSubmit).setText(
            if (useNewVersion.any { it }) R.string.done else R.string.update_action
        )
    }

    override fun hasMorePages() = false

    /**
     * One header row sits before the items, so item indexes and adapter positions differ by it and
     * toggles go through toAdapterPosition.
     */
    override fun getHeaderCount() = 1

    // Items are passed in through the intent
    override fun fetchItems() {}

    override fun getRecyclerViewLayoutId() = R.layout.activity_project_schedule_comparison

    /**
     * View type -2 is the header row; every other type uses the comparison row layout.
     */
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_scheduled_post_comparison_header // Header row
        else -> R.layout.item_scheduled_post_comparison
    }

    override fun createViewHolder(v: View, viewType: Int) = when (viewType) {
        -2 -> ScheduledPostHeaderViewHolder(this, v, v)
        else -> ViewHolder(v)
    }

    override fun isFilterEnabled() = true

    inner class ViewHolder(vg: View) : BaseHolder(vg) {
        val modifiedDesignText: TextView = vg.findViewById(R.id.tvModifiedDesign)
        val modifiedPostText: TextView = vg.findViewById(R.id.tvModifiedPost)
        val designImage: ImageView = vg.findViewById(R.id.ivDesign)
        val postImage: ImageView = vg.findViewById(R.id.ivPost)
        val applyButton: ImageView = vg.findViewById<ImageView>(R.id.bApply).also { updateScheduledPosts.cell.button.apply.set(it) }

        init {
            applyButton.setOnLongClickListener {
                // The hint offers undo while this row's flag is set, apply otherwise.
                it.showHint(if (this@ProjectScheduleComparisonActivity.useNewVersion[itemPosition]) R.string.undo else R.string.apply)
            }
            onClick(applyButton) {
                // Flips the flag at the item index, redraws only that row at its adapter position,
                // then recomputes the submit label.
                useNewVersion[it] = !useNewVersion[it]
                this@ProjectScheduleComparisonActivity.notifyAdapterItemChanged(this@ProjectScheduleComparisonActivity.toAdapterPosition(it))
                this@ProjectScheduleComparisonActivity.updateSubmitLabel()
            }
        }

        override fun bind(position: Int, item: ScheduledPost) {
            // The page is matched by id; its index plus one is the page number passed to the ping
            // calls.
            val index = project.pages.indexOfFirst { it.id == item.pageId }
            val page = project.pages[index]
            val pageThumbUrl = page.displayUrl("/344/")

            // With the new version chosen, the design column is hidden and the post slot previews
            // the page thumbnail with the page's timestamp.
            if (this@ProjectScheduleComparisonActivity.useNewVersion[position]) {
                TextViewUtils.setImage(applyButton, R.drawable.ic_undo_24dp)

                modifiedDesignText.visibility = View.GONE
                designImage.visibility = View.GONE

                // lastModified is in seconds and Date takes milliseconds, so 1700000000 becomes
                // 1700000000000.
                modifiedPostText.text = ScheduledPost.FORMAT.format(Date(page.lastModified * 1000L))

                runDelayed {
                    loadImage(pageThumbUrl, postImage, target = this, modification = {
                        if (project.wasCreatedWithoutOpening)
                            it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                        it.placeholderAndError(
                            page, this,
                            width = recyclerView.width / 2 + 8.dpAsPx,
                            height = recyclerView.height / 2,
                            backgroundColor = activity?.colorOf(R.color.image_loading_background),
                            useOriginal = (this as ProjectScheduleComparisonActivity).updatedPostIds.contains(item.pageId)
                        )
                    }) { success ->
                        val activity = recycler as? ProjectScheduleComparisonActivity
                        // Pings only when the load failed, this holder still shows the same
                        // position (not rebound to another row meanwhile) and the page has not
                        // been reported as updated.
                        if (activity != null && !success && itemPosition == position && !activity.updatedPostIds.contains(item.pageId))
                            activity.project.pingAndNotifyForProjectPage(activity, index + 1, page)
                    }
                }
            } else {
                // Unchosen rows show both columns: the current page design with its time, and the
                // existing post image with the post's time.
                TextViewUtils.setImage(applyButton, R.drawable.ic_arrow_forward_24dp)
                modifiedDesignText.visibility = View.VISIBLE
                designImage.visibility = View.VISIBLE
                modifiedDesignText.text = ScheduledPost.FORMAT.format(Date(page.lastModified * 1000L))
                modifiedPostText.text = ScheduledPost.FORMAT.format(Date(item.lastModified * 1000L))

                runDelayed {
                    // Shared load settings: each image is sized to half the list width plus 8dp by
                    // half its height, and stays out of caches for projects created without
                    // opening.
                    val modification: Recycler<*>.(RequestCreator, Boolean) -> Unit = { creator, useOriginal ->
                        if (project.wasCreatedWithoutOpening)
                            creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                        creator.placeholderAndError(
                            page, this,
                            width = recyclerView.width / 2 + 8.dpAsPx,
                            height = recyclerView.height / 2,
                            backgroundColor = activity?.colorOf(R.color.image_loading_background),
                            useOriginal = useOriginal
                        )
                    }

                    // The design image uses the original only once its page id is in the updated
                    // set.
                    loadImage(pageThumbUrl, designImage, target = this, modification = {
                        modification(this, it, (this as ProjectScheduleComparisonActivity).updatedPostIds.contains(item.pageId))
                    }) { success ->
                        val activity = recycler as? ProjectScheduleComparisonActivity
                        if (activity != null && !success && itemPosition == position && !activity.updatedPostIds.contains(item.pageId))
                            activity.project.pingAndNotifyForProjectPage(activity, index + 1, page)
                    }

                    // The post's own image is keyed by the post's cache key and always asks for
                    // the original.
                    loadImage(item.imageUrl, postImage, target = this, modification = {
                        it.withCacheKey(item.cacheKey)
                        modification(this, it, true)
                    })
                }
            }
        }

        /**
         * When a row is rescheduled, the pending ping for its page number (index plus one,
         * matching bind) is cancelled.
         */
        override fun rescheduleItem(position: Int, item: ScheduledPost) {
            project.cancelPingForPage(project.pages.indexOfFirst { it.id == item.pageId } + 1)
        }
    }
}
