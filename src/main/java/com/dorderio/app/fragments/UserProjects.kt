package com.dorderio.app.fragments

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CurrentFolder
import com.dorderio.app.model.Event
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.saveProjects
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.unlockFeature
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.userKey
import com.dorderio.app.widget.Action
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.withArgs
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's projects (Screen.USER_PROJECTS): the designs of the current company in the current
 * folder, loaded from the server and cached under [currentDataKey]. A tap opens a project in the
 * editor, a long tap opens its options (ProjectOptions), whose actions come back as cmdExecuteAction.
 * Subclasses (UserPdfs) narrow the list and add selection flows through the open members.
 */
open class UserProjects : ScreenFragment(), ActionMode.Callback {

    override val screen: Screen? get() = Screen.USER_PROJECTS

    open val paginated: Boolean get() = true
    open val doInitialRefreshFromNetwork: Boolean get() = true
    open val selectionMode: ProjectViewHolder.SelectionMode get() = ProjectViewHolder.SelectionMode.NONE
    open val via: String get() = "projects"
    open val showAds: Boolean get() = false
    open val showFab: Boolean get() = true
    open val showRawPdfs: Boolean get() = false
    open val showVideos: Boolean get() = true
    override val showBrandingInsteadOfTitle: Boolean get() = false

    /** Raw PDFs are hidden unless the user shows them. */
    var rawPdfsHidden = false

    /** The project an action or flow is working on. */
    var project: ListItem? = null
    /** The export format a subclass's flow is waiting for (an ExportFormat). */
    var exportFormat: Any? = null
    var pendingMerge = false
    var actionMode: ActionMode? = null
    val selection = mutableListOf<Int>()
    var searchText = ""
    var scheduleDate: Long? = null
    var progressDialog: ProgressDialog? = null

    private val allItems = mutableListOf<ListItem>()
    private val shown = mutableListOf<ListItem>()
    private val positions = HashMap<String, Int>()
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    /** The rows as shown. */
    val items: List<ListItem> get() = shown

    fun positionCache(): MutableMap<String, Int> = positions

    fun currentFolderId(): Long = CurrentFolder.id()

    /** The cache key of the list shown (the company's projects, in a folder or at the root). */
    open fun currentDataKey(): String =
        "${Screen.USER_PROJECTS.name}_${userKey()}" + currentFolderId().let { if (it != 0L) "_$it" else "" }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // A subclass's layout (UserPdfs) holds the list (R.id.rv) in a pull-to-refresh (R.id.srl).
        val root = layoutId.takeIf { it != 0 }?.let { inflater.inflate(it, container, false) }
            ?: FrameLayout(context).apply { addView(android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                // The folders of the list's root (Screen.PROJECT_FOLDERS) above its projects
                addView(FrameLayout(context).apply { id = foldersContainerId })
                addView(RecyclerView(context).apply { id = R.id.rv }, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }) }
        val rv = root.findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = GridLayoutManager(context, 2)
        rv.adapter = Adapter()
        rv.setOnDragListener(dragEndListener)
        recyclerView = rv
        refreshLayout = root.findViewById<View>(R.id.srl) as? SwipeRefreshLayout
        refreshLayout?.setOnRefreshListener { onRefresh() }
        if (root is FrameLayout) {
            progressBar = ProgressBar(context).apply { id = R.id.progressMain; visibility = View.GONE }
            root.addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        }
        return root
    }

    /** The container of the folders screen, shown at the root of the list (a resource id: a recreated list finds it again). */
    private val foldersContainerId = R.id.flFolders

    private fun showFolders() {
        val container = view?.findViewById<View>(foldersContainerId) ?: return
        container.visibility = if (currentFolderId() == 0L) View.VISIBLE else View.GONE
        if (currentFolderId() == 0L && childFragmentManager.findFragmentById(foldersContainerId) == null)
            childFragmentManager.beginTransaction().replace(foldersContainerId, Screen.PROJECT_FOLDERS.create()).commitNowAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list opens at the top; a folder is entered from there.
        if (savedInstanceState == null) CurrentFolder.set(0L)
    }

    override fun onResume() {
        super.onResume()
        Event(if (showFab) "cmdShowFab" else "cmdHideFab").send(0L)
    }

    /** Back in a folder returns to the top list. */
    override fun onBackPressed(): Boolean {
        if (currentFolderId() == 0L) return false
        Event("cmdOpenFolder", longValue = 0L).send()
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showFolders()
        setItems(cachedItems())
        if (doInitialRefreshFromNetwork) reloadItems()
    }

    override fun onDestroyView() {
        recyclerView = null
        progressBar = null
        refreshLayout = null
        super.onDestroyView()
    }

    override fun setProgressVisibility(visibility: Int) {
        progressBar?.visibility = visibility
        refreshLayout?.isRefreshing = visibility == View.VISIBLE
    }

    /** The projects cached for the list shown. */
    open fun cachedItems(): List<ListItem> = Cache.projects[currentDataKey()]?.filter(::accepts) ?: emptyList()

    private fun accepts(item: ListItem): Boolean =
        (item !is Project || showRawPdfs || !item.isRawPdf) && (showVideos || item !is VideoProject)

    /** Loads the list shown from the server: GET brand/companies/{c}/designs (folder, paging). */
    open fun reloadItems() {
        val key = currentDataKey()
        setProgressVisibility(View.VISIBLE)
        val folder = currentFolderId()
        FirestarterK<Any>(context, listEndpoint(folder)) { response ->
            if (!isAdded) return@FirestarterK
            val array = response.result as? JSONArray
            if (array != null) {
                val list: MutableList<Project> = gson.fromJson(array.toString(), object : TypeToken<MutableList<Project>>() {}.type)
                Cache.projects[key] = list
                key.saveProjects(list)
                if (key == currentDataKey()) setItems(list.filter(::accepts))
            } else toastError()
            stopRefreshing()
        }
    }

    /** Where the list comes from: the company's designs, in [folder] when it is not the root. */
    open fun listEndpoint(folder: Long): String =
        "brand/companies/${companyId()}/designs?limit=100&first=0" + (if (folder != 0L) "&folder=$folder" else "")

    fun stopRefreshing() = setProgressVisibility(View.GONE)

    fun refresh() = reloadItems()

    fun onRefresh() = reloadItems()

    /** Shows [newItems] (filtered by [searchText]). */
    open fun setItems(newItems: Collection<ListItem>?) {
        allItems.clear()
        newItems?.let { allItems += it }
        applySearch(searchText)
    }

    fun applySearch(text: String) {
        searchText = text
        shown.clear()
        shown += allItems.filter { text.isEmpty() || (it as? Project)?.title?.contains(text, true) == true }
        positions.clear()
        refreshAdapter()
    }

    fun clearSearch() = applySearch("")

    fun refreshAdapter() {
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    fun refreshList(reset: Boolean = false) {
        if (reset) setItems(cachedItems()) else refreshAdapter()
    }

    fun refreshScreen() {
        showFolders()
        setItems(cachedItems())
        reloadItems()
    }

    fun updateItem(position: Int) {
        recyclerView?.adapter?.notifyItemChanged(position)
    }

    open fun add(index: Int, element: ListItem) {
        shown.add(index, element)
        allItems.add(element)
        recyclerView?.adapter?.notifyItemInserted(index)
    }

    open fun remove(index: Int): ListItem? {
        val removed = shown.removeAt(index)
        allItems.remove(removed)
        recyclerView?.adapter?.notifyItemRemoved(index)
        return removed
    }

    fun remove(item: ListItem) {
        val i = shown.indexOf(item)
        if (i >= 0) remove(i) else allItems.remove(item)
    }

    open fun addProject(newProject: ListItem) = add(0, newProject)

    /** Replaces the project with the same id, or adds it at the top ([cache]: also in the cached list). */
    fun updateOrInsertProject(newProject: ListItem, cache: Boolean) {
        val i = shown.indexOf(newProject)
        if (i >= 0) {
            shown[i] = newProject
            allItems.indexOf(newProject).takeIf { it >= 0 }?.let { allItems[it] = newProject }
            updateItem(i)
        } else addProject(newProject)
        if (cache && newProject is Project) {
            val key = currentDataKey()
            val list = Cache.projects.getOrPut(key) { mutableListOf() }
            list.remove(newProject)
            list.add(0, newProject)
        }
    }

    fun findProject(id: String, shared: Boolean): Project? =
        shown.firstOrNull { (it as? Project)?.projectId() == id } as? Project

    fun viewHolderFor(project: ListItem): ProjectViewHolder? =
        shown.indexOf(project).takeIf { it >= 0 }?.let { recyclerView?.findViewHolderForAdapterPosition(it) as? ProjectViewHolder }

    open fun isSelected(position: Int) = false

    open fun getSelectionNumber(position: Int): Int? = null

    /** A tap on a project; true when the current flow consumed it. */
    open fun onCellPress(position: Int, project: ListItem): Boolean {
        // Picking a design for a new post (Schedule's "argScheduleFlow"): its first page goes to the scheduler.
        if (arguments?.getBundle("item")?.getBoolean("argScheduleFlow") == true && project is Project)
            ScheduleLauncher(this, project, 0)()
        else
            openProject(project)
        return true
    }

    /** Opens [project] in the editor (DesignEditorActivity with argProject). */
    fun openProject(project: ListItem) {
        val p = project as? Project ?: return
        val context = context ?: return
        // The pages of the design that scheduled posts use: after a change the editor offers to update those posts.
        val scheduledPages = Cache.scheduledPosts.orEmpty().filter { it.projectId == p.encodedId }.map { it.pageId }.distinct()
        startActivity(Intent().setClassName(context, "com.dorderio.app.activity.main.DesignEditorActivity")
            .putExtra("argProject", gson.toJson(p)).putExtra("argScheduledPostIds", scheduledPages.toLongArray()))
    }

    fun editProject(project: ListItem) = openProject(project)

    /** Shows the options of [project]; the picked action comes back as cmdExecuteAction. */
    fun showOptions(project: Project) {
        this.project = project
        // The options dialog (widget.ProjectOptions) is created by name, like the screens.
        val options = Class.forName("com.dorderio.app.widget.ProjectOptions").getDeclaredConstructor().newInstance() as DialogScreenFragment
        toolbarActivity()?.showDialog(options.withArgs("argProject" to gson.toJson(project)), false)
    }

    open fun startMerge(newProject: Project) {}

    open fun selectPdfFile() {}

    fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    open fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdExecuteAction" -> (event.data as? Action)?.let { action -> (project as? Project)?.let { execute(action, it) } }
            "cmdUpdateProjects", "cmdUpdateProject" -> if (event.senderId != hashCode()) refreshList(reset = true)
            "cmdOpenFolder" -> {
                CurrentFolder.set(event.longValue)
                refreshScreen()
            }
            "cmdProjectDeleted" -> (event.data as? ListItem)?.let { remove(it) }
            // A design dropped on a folder row (FolderDragListener: the design, the folder's id)
            "cmdUpdateParentIdOfElement" -> (event.data as? Project)?.let { p -> (event.extra as? Long)?.let { if (it != p.folderId) moveToFolder(p, it) } }
            // The FAB (and the feature banners that post it) starts a new design on the create screen.
            "cmdFabPressed" -> if (showFab) (activity as? com.dorderio.core.activity.DrawerActivity)?.setDrawerItem(com.dorderio.app.DrawerItem.CREATE)
        }
    }

    /** Carries out a project option. */
    open fun execute(action: Action, project: Project) {
        val activity = toolbarActivity() ?: return
        when (action) {
            Action.DELETE -> project.deleteProject(activity)
            Action.COPY_LINK -> project.copyLinkToClipboard(activity, true)
            Action.SETTINGS -> startActivity(Intent().setClassName(activity, "com.dorderio.app.activity.main.ProjectSettingsActivity")
                .putExtra("argProject", gson.toJson(project)))
            // The scheduler (SchedulePostActivity, request 6003) for the first page, as ScheduleLauncher opens it;
            // while the scheduler is locked, its unlock screen instead.
            Action.SCHEDULE -> if (!com.dorderio.app.utilities.isSchedulerUnlocked()) activity.unlockFeature("Unlock scheduler") else startActivityForResult(Intent().setClassName(activity, "com.dorderio.app.activity.main.SchedulePostActivity")
                .putExtra("argProject", gson.toJson(project)).putExtra("index", 0).putExtra("DATE", scheduleDate), 6003)
            Action.CHANGE_TEMPLATE -> openProject(project)
            else -> {} // a scheduled post's options: Schedule carries them out
        }
    }

    /** Moves [item] into the folder [folderId] (PATCH folder), then updates both cached lists. */
    fun moveToFolder(item: Project, folderId: Long) {
        val dataKey = currentDataKey()
        val newDataKey = "${Screen.USER_PROJECTS.name}_${userKey()}" + (if (folderId != 0L) "_$folderId" else "")
        setProgressVisibility(View.VISIBLE)
        FirestarterK<Any>(context, "brand/companies/${companyId()}/designs/${item.encodedId}",
            body = JSONObject().put("folder", folderId).toJsonBody(), method = MethodType.PATCH) { response ->
            DropHandler(this@UserProjects, dataKey, item, newDataKey).invoke(response)
        }
    }

    private fun foldersShown() = currentFolderId() == 0L &&
        (childFragmentManager.findFragmentById(foldersContainerId) as? ProjectFolders)?.folders?.isNotEmpty() == true

    private fun startDrag(v: View, project: Project): Boolean =
        try { v.startDragAndDrop(null, View.DragShadowBuilder(v), project, 0) } catch (t: Throwable) { false }

    /** The list takes the drags of its designs; one that no folder took opens the design's options. */
    private val dragEndListener = View.OnDragListener { _, event ->
        if (event.action == android.view.DragEvent.ACTION_DRAG_ENDED && !event.result) (event.localState as? Project)?.let { showOptions(it) }
        event.action == android.view.DragEvent.ACTION_DRAG_STARTED
    }

    // ActionMode.Callback: selection flows of subclasses
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        actionMode = mode
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
    }

    private inner class Adapter : RecyclerView.Adapter<ProjectViewHolder>() {
        override fun getItemCount() = shown.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProjectViewHolder.create(parent)
        override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
            val item = shown[position]
            holder.bind(item, isSelected(position), getSelectionNumber(position))
            holder.itemView.setOnClickListener { onCellPress(holder.adapterPosition, item) }
            // Above folders a long press drags the design (onto one); elsewhere, or where the drag ends off them, its options open.
            holder.itemView.setOnLongClickListener { v -> (item as? Project)?.let { if (!(foldersShown() && startDrag(v, it))) showOptions(it) }; true }
        }
    }
}
