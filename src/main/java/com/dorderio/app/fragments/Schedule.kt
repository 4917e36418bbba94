/*
 * Shows the user's scheduled posts as a list below a calendar header and keeps the two in step.
 * getCache expands each cached post into one entry per date, then sorts and filters the entries by
 * searchQuery. setItems then limits the calendar range, adds dot decorators and picks a starting
 * entry. Scrolling moves the calendar selection through CalendarSyncScrollListener, and picking a
 * day scrolls the list to that day's first entry. Taps open the editor through the edit extension,
 * while long taps set selectedPost and open an options dialog whose choice comes back as a
 * cmdExecuteAction event handled in onEventMainThread.
 */
package com.dorderio.app.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.text.style.LineBackgroundSpan
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.base.runOnMainThread
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.Search
import com.dorderio.core.util.alert
import com.dorderio.core.util.confirmation
import com.dorderio.core.util.isPendingImage
import com.dorderio.core.util.loadImageInto
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.withTestKey
import com.dorderio.menus.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import model.ScheduledPost
import de.greenrobot.event.EventBus
import com.dorderio.core.base.*
import kotlinx.android.synthetic.main.fragment_schedule.*
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import com.dorderio.core.util.SearchListener
import com.dorderio.core.util.tint as setImageTint
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setPaddingBottom
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

/**
 * Entries are built from Cache.scheduledPosts; refreshFromNetwork fills that cache through
 * fetchScheduledPosts and then reloads the list from it.
 */
class Schedule : CachedListFragment<ScheduledPost>(), SearchListener {

    override val screen = Screen.SCHEDULE
    /**
     * Post chosen by the last long click or more-button tap; cmdExecuteAction events are ignored
     * unless their subject equals it.
     */
    var selectedPost: ScheduledPost? = null
    /**
     * Set by onQueryTextSubmit and applied in getCache as a title, caption or text filter; an
     * empty query keeps every entry.
     */
    override var searchQuery = ""
    /**
     * Data index of the entry whose date the calendar shows, or -1 for none. setItems and the
     * scroll listener update it, so the listener only moves the calendar when the top entry
     * changes.
     */
    var selectedPosition = -1

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setUpRecycler(savedInstanceState); val recycler = recyclerView // the layout's list view (its synthetic name)
        if (refreshOnCreate)
            autoRefresh()

        myPosts.button.start.set(bSchedule)
        myPosts.postList.set(recycler)

        recycler.apply {
            // Adds 8 dp above and below the list and keeps the existing side padding.
            val padding = dpToPx(8)
            setPadding(paddingLeft, padding, paddingRight, padding)
        }

        if (activity is DrawerActivity) {
            // Inside a DrawerActivity the bottom padding grows by 64 dp plus the bottom navigation
            // height, added to the 8 dp already set. For example, a 56 dp bar gives 8 + 64 + 56 =
            // 128 dp.
            recycler.setPaddingBottom(dpToPx(64) + dimenPx(R.dimen.bottom_navigation_height) + recycler.paddingBottom)
        }

        recycler.applyWindowInsets()

        // The WeakReference inside the listener lets the fragment be collected even though the
        // recycler still holds this listener.
        recycler.addOnScrollListener(CalendarSyncScrollListener(this))

        llEmpty?.applyWindowInsets()

        if (App.PINTEREST.isSupported) {
            tvDescription.setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc)
        }

        // Keeps the header's arrows and month name in left-to-right order even under a
        // right-to-left locale.
        calendar.findViewById<View>(R.id.header).layoutDirection = View.LAYOUT_DIRECTION_LTR

        // Tapping the month name switches between the one-week strip and the full month.
        calendar.findViewById<View>(R.id.month_name).setOnClickListener {
            calendar?.let {
                it.state().edit()
                        .setCalendarDisplayMode(if (it.calendarMode == CalendarMode.WEEKS) CalendarMode.MONTHS else CalendarMode.WEEKS)
                        .commit()
            }
        }

        // Weeks start on the locale's first day. java.util.Calendar constants are mapped to
        // DayOfWeek, and SUNDAY or any other value falls to SUNDAY. The display mode comes from
        // the CALENDAR_MODE ordinal saved in onSaveInstanceState, and is WEEKS when nothing was
        // saved.
        calendar.state().edit()
                .setFirstDayOfWeek(
                        when (Calendar.getInstance().firstDayOfWeek) {
                            Calendar.MONDAY -> DayOfWeek.MONDAY
                            Calendar.TUESDAY -> DayOfWeek.TUESDAY
                            Calendar.WEDNESDAY -> DayOfWeek.WEDNESDAY
                            Calendar.THURSDAY -> DayOfWeek.THURSDAY
                            Calendar.FRIDAY -> DayOfWeek.FRIDAY
                            Calendar.SATURDAY -> DayOfWeek.SATURDAY
                            else -> DayOfWeek.SUNDAY
                        }
                )
                .setCalendarDisplayMode(CalendarMode.values()[savedInstanceState?.getInt("CALENDAR_MODE", CalendarMode.WEEKS.ordinal) ?: CalendarMode.WEEKS.ordinal])
                .commit()

        // decorateCalendar later removes all decorators, so it adds these two back after the dot
        // decorators.
        calendar.addDecorator(CalendarDecorator())
        calendar.addDecorator(TodayCircleDecorator(activity))

        // Picking a day scrolls the list to the first entry whose first date falls on that local
        // day.
        calendar.setOnDateChangedListener { _, date, selected ->
            if (selected) {
                val index = items.indexOfFirst { post ->
                    CalendarDay.from(toLocalDate(post.dates.first())) == date
                }
                // indexOfFirst yields a data index, which toAdapterPosition converts before
                // scrolling. A day with no entry gives -1 and leaves the list where it is.
                if (index > -1) {
                    scrollToPosition(toAdapterPosition(index), 0)
                }
            }
        }

        bSchedule.setOnClickListener {
            // While the scheduler is locked, the unlock flow opens instead of the project picker.
            if (!isSchedulerUnlocked())
                activity.unlockFeature("Unlock scheduler")
            else {
                // With no entries the picker gets a null date. Otherwise the calendar's selected
                // day goes along as argDateTime, with argScheduleFlow set to true.
                val date = if (isEmpty()) null else calendar?.selectedDate?.date
                val title = string(R.string.schedule_post)
                activity?.let {
                    it.startActivity(
                            Screen.USER_PROJECTS.intent()
                                    .setClass(it, SearchContainerActivity::class.java)
                                    .putExtra("text", title)
                                    .putExtra("item", bundleOf(
                                            "argScheduleFlow" to true,
                                            "argDateTime" to date
                                    ))
                    )
                }
            }
        }
    }

    /**
     * Runs each time the list is filled. It sets the calendar range, the empty view and floating
     * button, the dots, and, unless a position was restored, the starting selection.
     */
    override fun setItems(items: Collection<ScheduledPost>?) {
        // The maximum date is two months from today. The minimum is the first entry's first date
        // when that is already past, and today otherwise. For example, today 10 March with a first
        // entry on 2 March gives a range of 2 March to 10 May.
        val end = LocalDate.now().plusMonths(2)

        val start = items?.firstOrNull()?.dates?.first()?.takeIf {
            it.before(Date())
        }?.let { toLocalDate(it) } ?: LocalDate.now()

        calendar?.state()?.edit()?.setMinimumDate(CalendarDay.from(start))?.setMaximumDate(CalendarDay.from(end))?.commit()

        // An empty, non-null result while the scheduler is locked sends DrawerItem.PROJECTS on the
        // bus and opens UnlockSchedulerActivity with request code 6003. A null list never takes
        // this branch.
        if (items != null && items.isEmpty() && !isSchedulerUnlocked()) {
            runOnMainThread {
                EventBus.getDefault().post(DrawerItem.PROJECTS)
                activity?.let {
                    it.startActivityForResult(Intent(it, UnlockSchedulerActivity::class.java), 6003)
                }
            }
        } else {
            llEmpty?.let {
                // The empty view follows the whole cache, not the filtered list. A search with no
                // matches therefore leaves it hidden and the floating button shown.
                if (Cache.scheduledPosts?.isEmpty() == true) {
                    Event("cmdHideFab").send(0L)
                    it.visibility = View.VISIBLE
                } else {
                    Event("cmdShowFab", myPosts.button.schedulePost.key).send(0L)
                    it.visibility = View.GONE
                }
            }
        }

        // With no entries the existing decorators are left as they were.
        if (items != null && items.isNotEmpty()) {
            decorateCalendar(items)
        }

        // Start at the first post still to come, or the last one if all are past
        val refDate = Date()
        val initPost = items?.firstOrNull {
            it.dates.first().after(refDate)
        } ?: items?.lastOrNull()

        // A non-negative restoredPosition takes precedence, so neither selectedPosition nor the
        // calendar selection is changed here.
        val restored = restoredPosition
        if (restored < 0) {
            // items!! holds because initPost is non-null only when items is non-null; -1 means
            // there is no starting entry.
            selectedPosition = if (initPost != null) items!!.indexOf(initPost) else -1
        }

        super.setItems(items)

        // Clears the calendar, selects the starting entry's day, then scrolls to that entry. For
        // example, with entries on 1, 5 and 9 June and today 6 June, the 9 June entry is chosen;
        // if all three were past, the last one would be.
        if (restored < 0 && initPost != null) {
            calendar?.let {
                it.clearSelection()
                it.setSelectedDate(toLocalDate(initPost.dates.first()))
                scrollToPosition(toAdapterPosition(selectedPosition), 0)
            }
        }
    }

    /**
     * A refresh is due when the cache is null or empty, or when lastRefreshTime for dataKey is
     * earlier than the current time after ScheduledPost.normalize.
     */
    override fun needsRefresh(dataKey: String): Boolean {
        val posts = Cache.scheduledPosts
        if (posts == null || posts.isEmpty())
            return true
        val refreshTime = lastRefreshTime(dataKey)
        val today = Calendar.getInstance()
        ScheduledPost.normalize(today)
        return refreshTime < today.timeInMillis
    }

    /**
     * Sends every post id of this post as post_ids, showing progress until the reply. On code 200
     * the matching posts leave Cache.scheduledPosts and cmdPostDeleted is sent; onEventMainThread
     * then removes the list items and recounts the dots. Any other code shows an error.
     */
    fun ScheduledPost.delete() {
        val ids = JSONArray()
        postIds.values.forEach { ids.put(it) }
        val params = JSONObject().put("post_ids", ids)
        setProgressVisibility(View.VISIBLE)

        FirestarterK<Any?>(activity, "schedulepost/deletepost", toRequestBody(params)) {
            setProgressVisibility(View.GONE)

            if (it.code == 200) {
                Cache.scheduledPosts?.removeAll(ScheduledPostMatcher(this@delete))
                toast(R.string.finished)
                Event("cmdPostDeleted", this@delete).send(0L)
            } else
                showError()
        }
    }

    /**
     * clickedPost is the entry that was touched and decides whether to reload first. The receiver
     * is the post whose data goes to SchedulePostActivity, and duplicate travels as DUPLICATING.
     */
    fun ScheduledPost.edit(clickedPost: ScheduledPost?, duplicate: Boolean) {
        ensureProjectsLoaded {
            // The editor opens directly unless the touched entry failed and a refresh can start.
            if (clickedPost == null || !clickedPost.failed || !canRefresh()) {
                val now = Date()
                // DATE is the post's first future date, or null when all its dates are past.
                val date = dates.firstOrNull { it.after(now) }

                val userPrefix = userPrefix()
                // Looks for a cached project under a key containing userPrefix whose pages include
                // this pageId. A missing or placeholder project is fetched by projectId first; a
                // null fetch result opens nothing.
                val project = Cache.projects.filterKeys { it.contains(userPrefix) }.values.flatten().firstOrNull { project ->
                    project.pages.any { it.id == pageId }
                }

                if (project != null && !project.isPlaceholder) {
                    startActivity(activity?.let {
                        Intent(it, SchedulePostActivity::class.java)
                                .putExtra("argProject", toJson(project))
                                .putExtra("item", toJson(this@edit))
                                .putExtra("DATE", date)
                                .putExtra("DUPLICATING", duplicate)
                    })
                } else {
                    setProgressVisibility(View.VISIBLE)

                    fetchProject(activity, projectId) { fetched ->
                        setProgressVisibility(View.GONE)

                        if (fetched != null) {
                            startActivity(activity?.let {
                                Intent(it, SchedulePostActivity::class.java)
                                        .putExtra("argProject", toJson(fetched))
                                        .putExtra("item", toJson(this@edit))
                                        .putExtra("DATE", date)
                                        .putExtra("DUPLICATING", duplicate)
                            })
                        }
                    }
                }
            } else {
                startRefreshing()

                setProgressVisibility(View.VISIBLE)

                val date = dates.first()

                // The ids at the entry's first date are kept to find the same post in the reloaded
                // cache.
                val postIdsAtDate = postIds.filter { it.key.second == date }.values

                // Reload the failed post before editing it again
                fetchPosts {
                    setProgressVisibility(View.GONE)

                    // A match must contain the date and share an id with postIdsAtDate. It is
                    // edited with a null clickedPost, which takes the first branch and so cannot
                    // start another reload. If nothing matches, nothing opens.
                    Cache.scheduledPosts?.firstOrNull { cached ->
                        date in cached.dates && cached.postIds.values.any { it in postIdsAtDate }
                    }?.edit(null, duplicate)
                }
            }
        }
    }

    /**
     * Returns the cache entry equal to post, or post itself when there is none, so the result is
     * never null.
     */
    fun findCachedPost(post: ScheduledPost): ScheduledPost =
            Cache.scheduledPosts?.firstOrNull { it == post } ?: post

    /**
     * Converts to the calendar day in the device's current time zone. For example, an evening UTC
     * instant can land on the next day east of UTC.
     */
    fun toLocalDate(date: Date): LocalDate =
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.time), ZoneId.systemDefault()).toLocalDate()

    override fun submitTypeFor(suggestion: Any?) = Search.Submit.SUGGESTION

    // Marks each day that has posts with one dot per post
    fun decorateCalendar(posts: Collection<ScheduledPost>) {
        // Groups days by post count so that each count needs only one decorator. For example,
        // posts on Mon, Mon, Tue, Wed and Wed give {Mon=2, Tue=1, Wed=2}, then {2=[Mon, Wed],
        // 1=[Tue]}, which makes two dot decorators.
        val countByDate = LinkedHashMap<LocalDate, Int>()
        for (post in posts) {
            val date = toLocalDate(post.dates.first())
            countByDate[date] = (countByDate[date] ?: 0) + 1
        }

        val daysByCount = LinkedHashMap<Int, MutableList<CalendarDay>>()
        for ((date, count) in countByDate) {
            daysByCount.getOrPut(count) { ArrayList() }.add(CalendarDay.from(date))
        }

        // removeDecorators also drops the past-day and today decorators, which is why both are
        // added again below.
        calendar?.removeDecorators()

        calendar?.let {
            val decorators = ArrayList<DayViewDecorator>()
            for ((count, days) in daysByCount) {
                decorators.add(EventDotsDecorator(days, count, accentColor(this)))
            }
            decorators.add(CalendarDecorator())
            decorators.add(TodayCircleDecorator(activity))
            it.addDecorators(decorators)
        }
    }

    /**
     * Returns an empty list while Cache.scheduledPosts is null.
     */
    override fun getCache(): List<ScheduledPost> {
        val list = ArrayList<ScheduledPost>()

        Cache.scheduledPosts?.forEach { post ->
            if (post.dates.size == 1)
                list.add(post)
            else {
                // One list entry per scheduled date
                for (date in post.dates) {
                    // Each copy keeps only the ids keyed to its own date. For example, ids {(t1,
                    // A)=1, (t1, B)=2} with dates A and B become two entries holding {(t1, A)=1}
                    // and {(t1, B)=2}.
                    val ids = post.postIds.filter { it.key.second == date }

                    list.add(ScheduledPost(
                            ids,
                            post.targets.toSet(),
                            setOf(date),
                            post.options,
                            post.title,
                            post.caption,
                            post.text,
                            post.created,
                            post.type,
                            post.projectId,
                            post.pageId,
                            post.size,
                            post.posted,
                            post.autoPost
                    ))
                }
            }
        }

        // Sorting happens before the search filter, so matches keep ScheduleDateComparator's
        // order.
        list.sortWith(ScheduleDateComparator())

        return if (searchQuery.isNotEmpty())
            list.filter { it.title.matchesQuery() || it.caption.matchesQuery() || it.text.matchesQuery() }
        else
            list
    }

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun refreshFromNetwork() {
        fetchPosts()
    }

    /**
     * Reloads the list from the cache once fetchScheduledPosts calls back, then runs then. edit
     * uses then to reopen a failed post after the reload.
     */
    private fun fetchPosts(then: (() -> Unit)? = null) {
        fetchScheduledPosts(activity, false) {
            refreshFromCache()
            then?.invoke()
        }
    }

    /**
     * A pending entry is swapped for its cached post before editing, while posted or failed
     * entries are edited as listed. The touched entry still goes in as clickedPost for the failed
     * check.
     */
    override fun onItemClick(v: View, position: Int) {
        val post = items[position]
        (if (!post.posted && !post.failed) findCachedPost(post) else post).edit(post, false)
    }

    override fun headerView(): View? = calendar

    override fun onSuggestionClick(query: String) = onQueryTextSubmit(query)

    /**
     * Dispatches bus events by command string; any other command goes to handleEvent on the
     * toolbar activity.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPostScheduled" -> {
                // After a new schedule, the list reloads and the floating button is shown again.
                refresh()

                Event("cmdShowFab", myPosts.button.schedulePost.key).send(0L)
            }
            "cmdFabPressed" ->
                bSchedule?.callOnClick()
            "cmdPostDeleted" -> {
                (event.obj as? ScheduledPost)?.let { scheduledPost ->
                    removeItems(ScheduledPostMatcher(scheduledPost))

                    // Dots are recounted from the remaining items.
                    decorateCalendar(items)
                }
            }
            "cmdExecuteAction" -> {
                // Acts only on the post the options dialog was opened for.
                if (event.subject != selectedPost)
                    return

                val scheduledPost = selectedPost ?: return

                when (event.obj as? Action ?: return) {
                    Action.EDIT_POST -> {
                        findCachedPost(scheduledPost).edit(scheduledPost, false)
                    }
                    Action.DUPLICATE_POST -> {
                        (if (!scheduledPost.posted && !scheduledPost.failed) findCachedPost(scheduledPost) else scheduledPost)
                                .edit(scheduledPost, true)
                    }
                    Action.POST_NOW -> {
                        postNow(scheduledPost)
                    }
                    // Posted entries are deleted at once; all others go through confirmDelete
                    // first.
                    Action.DELETE_POST -> {
                        val post = findCachedPost(scheduledPost)

                        if (post.posted)
                            post.delete()
                        else
                            confirmDelete(post)
                    }
                    else -> {
                    }
                }
            }
            else -> toolbarActivity(this)?.let { handleEvent(it, event) }
        }
    }

    // Targets whose app can post right away are posted by the server, the rest are marked as posted and shared from here
    private fun postNow(post: ScheduledPost) {
        // For example, take ids for three targets where only one app canPostNow or canAutoPost.
        // That one id goes to postscheduled/postnow, while the other two are marked posted with
        // schedule_time now and each is shared through sharePost.
        val postingNow = post.postIds.filterKeys {
            val app = it.first.app
            app.canPostNow() || app.canAutoPost()
        }

        // Starts as a copy of all ids. Each id sent for immediate posting is removed in the loop
        // below, leaving only the ones shared from here.
        val postingLater = post.postIds.toMutableMap()

        if (postingNow.isNotEmpty()) {
            val ids = JSONArray()
            for ((key, value) in postingNow) {
                postingLater.remove(key)
                ids.put(value)
            }
            val params = JSONObject().put("post_ids", ids)
            setProgressVisibility(View.VISIBLE)

            FirestarterK<Any?>(activity, "postscheduled/postnow", toRequestBody(params)) {
                setProgressVisibility(View.GONE)

                if (it.code == 200)
                    refresh()
                else
                    showError()
            }
        }

        if (postingLater.isNotEmpty()) {
            // schedule_time is the current time after ScheduledPost.normalize, formatted with
            // DateSerialization.dateTimeFormat.
            val now = Calendar.getInstance()
            ScheduledPost.normalize(now)

            val ids = JSONArray()
            postingLater.values.forEach { ids.put(it) }
            val params = JSONObject().put("post_ids", ids)
                    .put("edit_data", JSONObject().put("posted", "1").put("schedule_time", DateSerialization.dateTimeFormat.format(now.time)))

            FirestarterK<Any?>(activity, "schedulepost/editpost", toRequestBody(params)) {
                if (it.code == 200)
                    refresh()
                else
                    showError()
            }

            // Sharing starts for each remaining id right away, without waiting for the editpost
            // reply.
            for ((key, postId) in postingLater) {
                activity?.let {
                    sharePost(it, key.first.app, post.type, postId, post.text)
                }
            }
        }
    }

    /**
     * A single date gets a plain confirmation. Several dates are listed one per line using
     * Date.toString, and confirming deletes every id of the post.
     */
    private fun confirmDelete(post: ScheduledPost) {
        if (post.dates.size == 1) {
            confirmation(R.string.are_you_sure_q) { post.delete() }
                    .withTestKey(myPosts.button.delete.key)
        } else {
            alert(
                    "${string(R.string.the_following_times_will_be_deleted)}\n${post.dates.joinToString("\n") { it.toString() }}",
                    string(R.string.are_you_sure_q)
            ) { post.delete() }
                    .withTestKey(myPosts.button.delete.key)
        }
    }

    /**
     * Returns false and does nothing when the query is unchanged. Otherwise it stores the query
     * and reloads from the network when the cache is null, or from the cache when it is not.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return if (query != searchQuery) {
            searchQuery = query
            if (Cache.scheduledPosts == null)
                refresh()
            else
                refreshFromCache()
            true
        } else
            false
    }

    /**
     * Checks three cases in order. Cached posts not yet loaded into the list are reloaded from the
     * cache. A visible empty view hides the floating button. Any other loaded cache shows the
     * button, and with no cache nothing is sent.
     */
    override fun onResume() {
        super.onResume()

        if (!hasLoadedItems() && Cache.scheduledPosts != null) {
            refreshFromCache()
            return
        }

        if (Cache.scheduledPosts != null && llEmpty?.visibility == View.VISIBLE) {
            Event("cmdHideFab").send(0L)
            return
        }

        if (Cache.scheduledPosts != null)
            Event("cmdShowFab", myPosts.button.schedulePost.key).send(0L)
    }

    /**
     * Saves the calendar mode ordinal that onViewCreated reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        calendar?.calendarMode?.let {
            outState.putInt("CALENDAR_MODE", it.ordinal)
        }
    }

    /**
     * Passes the post as JSON under item to the options dialog; the chosen action returns as
     * cmdExecuteAction.
     */
    override fun onItemLongClick(v: View, position: Int) {
        selectedPost = items[position]

        toolbarActivity(this)?.let {
            val fragment = DialogScreen.SCHEDULED_POST_OPTIONS.create()
            fragment.arguments = bundleOf("item" to toJson(selectedPost!!))
            it.showDialog(fragment)
        }
    }

    override fun hasSearch() = true

    override fun onSearchSuggestion(query: String) {
    }

    override fun searchDelay() = 200L

    override val layoutId = R.layout.fragment_schedule

    override fun isPaginated() = false

    override fun searchOnSubmitOnly() = true

    override fun onMenuItemActionCollapse(item: MenuItem?) = true

    override fun onMenuItemActionExpand(item: MenuItem?) = true

    override fun getItemLayout(viewType: Int) = R.layout.item_scheduled_post

    /**
     * Binds one entry row: time, caption, text, status icon, up to three target icons with a count
     * of the rest, and the image.
     */
    inner class ViewHolder(v: View) : RecyclerFragment<ScheduledPost>.ViewHolder(v, true) {
        val timeView: TextView = v.findViewById(R.id.tvTime)
        val captionView: TextView = v.findViewById(R.id.tvCaption)
        val textView: TextView = v.findViewById(R.id.tvText)
        val targetMoreView: TextView = v.findViewById(R.id.tvTarget4OrMore)
        val target1View: ImageView = v.findViewById(R.id.ivTarget1)
        val target2View: ImageView = v.findViewById(R.id.ivTarget2)
        val target3View: ImageView = v.findViewById(R.id.ivTarget3)
        val statusView: ImageView = v.findViewById(R.id.ivStatus)
        val imageView: ImageView = v.findViewById(R.id.ivImage)

        init {
            val moreButton = v.findViewById<View>(R.id.bMore)
            myPosts.cell.button.options.set(moreButton)
            // The more button opens the same options as a long click, converting the holder's
            // adapter position to a data index.
            onClick(moreButton) { onItemLongClick(moreButton, toDataPosition(adapterPosition)) }
        }

        override fun bind(position: Int, item: ScheduledPost) {
            val postedNow = item.posted
            // queued is true when the entry is posted or failed. Because posted is tested first
            // below, the queued branches only ever mean failed.
            val queued = postedNow || item.failed

            fun bindTarget(view: ImageView, index: Int) {
                val target = item.targets.getOrNull(index)
                if (target == null)
                    view.visibility = View.GONE
                else {
                    view.visibility = View.VISIBLE
                    view.setImage(target.app.icon)
                }
            }

            timeView.text = item.timeText
            captionView.text = item.caption
            captionView.visibility = if (item.caption.isNotEmpty()) View.VISIBLE else View.GONE
            textView.text = item.text

            // A posted entry shows the available icon in green, a failed one the busy icon in the
            // error color, and anything else a clock in gray5.
            statusView.setImage(
                    if (item.posted)
                        R.drawable.ic_event_available_24dp
                    else if (queued)
                        R.drawable.ic_event_busy_24dp
                    else
                        R.drawable.ic_access_time_24dp
            )
            statusView.setImageTint(color(this@Schedule, when {
                item.posted -> R.color.green
                queued -> R.color.error
                else -> R.color.gray5
            }))

            bindTarget(target1View, 0)
            bindTarget(target2View, 1)
            bindTarget(target3View, 2)

            // Counts the targets beyond the three icons. For example, 5 targets show +2, while 3
            // or fewer give 0 or less and hide the label.
            val moreCount = item.targets.size - 3
            targetMoreView.text = "+${formatNumber(moreCount)}"
            targetMoreView.visibility = if (moreCount <= 0) View.GONE else View.VISIBLE

            // An image still pending loads after 10 000 ms with retry on; any other image loads at
            // once.
            if (isPendingImage(item.imageUrl))
                loadImage(position, item, 10_000L, true)
            else
                loadImage(position, item)
        }

        /**
         * Loads only through whenBound for this position, with fading on by default.
         */
        fun loadImage(position: Int, item: ScheduledPost, delay: Long = 0L, retry: Boolean = false, fade: Boolean = true) {
            whenBound(position) {
                loadImageInto(imageView, item.imageUrl, delay, retry, fade)
            }
        }
    }

    /**
     * Keeps the calendar on the day of the top entry while the list scrolls.
     */
    class CalendarSyncScrollListener(schedule: Schedule) : RecyclerView.OnScrollListener() {
        val scheduleRef = WeakReference(schedule)

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scheduleRef.get()?.let { schedule ->
                val completelyVisible = schedule.firstCompletelyVisiblePosition()
                // Prefers the first fully visible row and falls back to the first partly visible
                // one. Either is converted to a data index, and -1 means there is no row.
                val pos = if (completelyVisible > -1)
                    schedule.toDataPosition(completelyVisible)
                else
                    schedule.firstVisiblePosition().let { if (it > -1) schedule.toDataPosition(it) else it }

                // Acts only when the top entry changed and the index lies inside items. For
                // example, with 10 items, pos -1 or 10 is skipped.
                if (pos != schedule.selectedPosition && -1 < pos && pos < schedule.items.size) {
                    schedule.calendar?.let { cal ->
                        val calendarDate = cal.selectedDates.firstOrNull()

                        val recyclerViewDate = CalendarDay.from(schedule.toLocalDate(schedule.items[pos].dates.first()))

                        // The calendar changes only when its selection differs, so entries on the
                        // same day leave it alone; selectedPosition is updated either way.
                        if (calendarDate != recyclerViewDate) {
                            cal.selectedDate = recyclerViewDate
                            // setCurrentDate also turns the calendar page so that day is in view.
                            cal.setCurrentDate(recyclerViewDate.date)
                        }

                        schedule.selectedPosition = pos
                    }
                }
            }
        }
    }

    /**
     * Draws a tinted solid circle behind today's date. today is read once, when the decorator is
     * built.
     */
    class TodayCircleDecorator(context: Context?) : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()

        val todayDrawable = drawable(context, R.drawable.solid_circle).also {
            tint(it, colorOf(context, R.color.iconActive), isNightMode(context), true)
        }

        override fun decorate(view: DayViewFacade) {
            view.setBackgroundDrawable(todayDrawable)
        }

        override fun shouldDecorate(day: CalendarDay) = day == today
    }

    // Days before today can't be selected
    class CalendarDecorator : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()

        override fun decorate(view: DayViewFacade) {
            view.setDaysDisabled(true)
        }

        override fun shouldDecorate(day: CalendarDay) = day.isBefore(today)
    }

    /**
     * Adds dotCount dots under each day in days; decorateCalendar builds one instance per distinct
     * count.
     */
    class EventDotsDecorator(
            val days: List<CalendarDay>,
            val dotCount: Int,
            val dotColor: Int
    ) : DayViewDecorator {
        override fun decorate(view: DayViewFacade) {
            view.addSpan(
                    DotSpan(
                            dotCount = dotCount,
                            dotColor = dotColor
                    )
            )
        }

        /**
         * Looks the day up in the days list by linear search.
         */
        override fun shouldDecorate(day: CalendarDay) = day in days
    }

    /**
     * dotRadius defaults to 2 dp.
     */
    class DotSpan(
            val dotCount: Int,
            val dotRadius: Float = dpToPxF(2f),
            val dotColor: Int
    ) : LineBackgroundSpan {
        override fun drawBackground(
                canvas: Canvas,
                paint: Paint,
                left: Int,
                right: Int,
                top: Int,
                baseline: Int,
                bottom: Int,
                charSequence: CharSequence,
                start: Int,
                end: Int,
                lineNum: Int
        ) {
            // Dots are centered in a row below the day
            for (index in 0 until dotCount) {
                // The paint's own color is restored after each dot, so the day's text keeps its
                // color.
                val oldColor = paint.color
                paint.color = dotColor
                // For example, with dotCount 3 and radius r, the offsets 1, 0 and -1 put the
                // centers at center - 2.5r, center and center + 2.5r. y = bottom + r puts each
                // dot's top on the line's bottom.
                val center = ((left + right) / 2).toFloat()
                val offset = (dotCount - 1) / 2f - index
                canvas.drawCircle(
                        center - offset * dotRadius * 5 / 2,
                        bottom + dotRadius,
                        dotRadius,
                        paint
                )
                paint.color = oldColor
            }
        }
    }
}
