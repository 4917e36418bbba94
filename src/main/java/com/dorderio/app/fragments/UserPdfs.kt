/*
 * Lists the user's PDFs and runs a convert, merge or security action on them, or picks a file to
 * open or convert. The action comes from the arguments or saved state into convertAction, which
 * sets the selection mode: MULTI for a merge, SINGLE for any other action, NONE without one. In
 * SINGLE mode a tap prepares the file and exports it, applies the security action, or opens a
 * pages picker whose answer comes back as an event. In MULTI mode taps build `selection`, a list
 * of list positions kept in step with inserts and removals, and the merge menu item merges them in
 * tap order. The document picker's result returns through onActivityResult as a "cmdFileSelected"
 * event to onEventMainThread.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ConvertAction
import com.dorderio.app.model.Event
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfConvertService.Action.MERGE_PDF
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.convertAndOpenDocument
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.hasPremium
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.mergePdfs
import com.dorderio.app.utilities.pdfsNeedUpgrade
import com.dorderio.app.utilities.projectArgument
import com.dorderio.app.utilities.promptUpgrade
import com.dorderio.app.utilities.requestPdfDownload
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.userKey
import com.dorderio.app.widget.ProjectPagesPicker
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.disabledColor
import com.dorderio.core.base.formatString
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.base.preferences
import com.dorderio.core.base.runLater
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.permissionsDenied
import com.dorderio.core.util.rootView
import com.dorderio.core.util.tintIcons
import com.dorderio.core.util.withArgs
import com.dorderio.menus.R
import org.json.JSONException

open class UserPdfs : UserProjects() {
    override val screen = Screen.USER_PDFS
    /**
     * From "argEditing"; in the create flow it chooses editProject over openProject and is passed
     * to convertAndOpenDocument.
     */
    var importFlow: Boolean = false
    /**
     * The running action, or null for a plain list. It is read in onCreate, set to MERGE_PDF by
     * startMerge and cleared in onDestroyActionMode; onSaveInstanceState stores it under a key
     * chosen by its type.
     */
    private var convertAction: ConvertAction? = null
    /**
     * True only when the arguments carried an action; an action restored from saved state or
     * started by startMerge leaves it false.
     */
    var convertFlow: Boolean = false
    /**
     * From "argCreateFlow"; in this flow no cached or network items are loaded, so the list starts
     * empty.
     */
    var createFlow: Boolean = false

    companion object {
        /**
         * Key under which onSaveInstanceState stores the selected positions and onCreate reads
         * them back.
         */
        const val SELECTION_KEY = "SELECTION"
        /**
         * Request code of the document picker, matched in onActivityResult.
         */
        const val REQUEST_PDF = 4712
    }

    /**
     * A null action makes the safe call yield null, and null != false is true, so paging then
     * depends only on createFlow and super.
     */
    override val paginated: Boolean
        get() = !createFlow && (convertAction as? SecurityAction)?.usesExistingFiles() != false && super.paginated

    /**
     * Only MERGE_PDF allows many picks; every other action, including a ConvertToPdfService.Format
     * or a SecurityAction, takes one file.
     */
    override val selectionMode: ProjectViewHolder.SelectionMode
        get() =  when (convertAction) {
            null -> ProjectViewHolder.SelectionMode.NONE
            MERGE_PDF -> ProjectViewHolder.SelectionMode.MULTI
            else -> ProjectViewHolder.SelectionMode.SINGLE
        }

    /**
     * Removes the position from the selection and shifts later ones up: selection [2, 5] with item
     * 2 removed becomes [5], then [4].
     */
    override fun remove(index: Int): ListItem? {
        selection -= index
        // Selected positions after the removed item move up by one
        selection.indices.filter { selection[it] >= index }.forEach { selection[it] = selection[it] - 1 }
        // The position cache is cleared because every index after the removed one has changed.
        positionCache().clear()

        return super.remove(index)
    }

    override val layoutId = R.layout.fragment_user_pdfs

    /**
     * Passed as the source to exportPdf, importPdf, mergePdfs and convertAndOpenDocument.
     */
    override val via: String
        get() = if (convertAction != null) "convert" else super.via

    override fun isSelected(position: Int) = selection.any { it == position }

    /**
     * Gives the 1-based order in which a position was picked: with selection [7, 3], position 3
     * gets 2 and an unselected position gets null.
     */
    override fun getSelectionNumber(position: Int): Int? {
        val i = selection.indexOf(position)

        return if (i < 0) null else i + 1
    }

    override val showBrandingInsteadOfTitle: Boolean
        get() = true

    /**
     * In the create flow, or for a security action that does not use existing files, the refresh
     * indicator is stopped without loading, matching the empty cachedItems.
     */
    override fun reloadItems() {
        if (createFlow || (convertAction as? SecurityAction)?.usesExistingFiles() == false)
            stopRefreshing()
        else
            super.reloadItems()
    }


    /**
     * Ads are hidden for the whole convert flow.
     */
    override val showAds: Boolean get() = !convertFlow && OurAdList.canShowIn(this)

    /**
     * In both branches the project's position is looked up with items.indexOf, and in the second
     * that happens before the project is added.
     */
    override fun addProject(newProject: ListItem) {
        // During a merge, a new project is added first and then selected at its listed position.
        if (actionMode != null && convertAction == MERGE_PDF) {
            super.addProject(newProject)
            onCellPress(position = items.indexOf(newProject), project = newProject)
            return
        }

        // A new project that the current flow consumes otherwise is not added through the normal
        // path.
        if (onCellPress(position = items.indexOf(newProject), project = newProject))
            return

        super.addProject(newProject)
    }

    /**
     * Tries the three keys in this order and the first non-negative ordinal wins, mapped into that
     * key's enum: "argPdfConvertAction" = 2 with the first key absent gives
     * PdfConvertService.Action.values()[2]. An ordinal past the enum's end throws; all three
     * absent gives null.
     */
    fun actionFromBundle(bundle: Bundle): ConvertAction? =
        bundle.getInt("argConvertToPdfAction", -1).takeIf { it >= 0 }?.let { ConvertToPdfService.Format.values()[it] } ?:
        bundle.getInt("argPdfConvertAction", -1).takeIf { it >= 0 }?.let { PdfConvertService.Action.values()[it] } ?:
        bundle.getInt("argPdfSecurityAction", -1).takeIf { it >= 0 }?.let { SecurityAction.values()[it] }

    /**
     * A null list is passed on as is, and a pending merge is not tried.
     */
    override fun setItems(newItems: Collection<ListItem>?) {
        if (newItems == null) {
            super.setItems(null)
            return
        }

        super.setItems(newItems)

        // A merge that onResume could not start is retried once the list holds items; it starts
        // when the passed PDF is found and checkPermissions reports the storage permissions
        // granted under request code 9001.
        if (newItems.isNotEmpty() && pendingMerge && convertAction == MERGE_PDF) {
            (project as? Project)?.let { pdf ->
                findProject(pdf.projectId(), pdf.isShared())?.let { newProject ->
                    if (checkPermissions(this, 9001, "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        pendingMerge = false
                        startMerge(newProject)
                    }
                }
            }
        }
    }

    /**
     * Network loading on first show follows the same rules as paginated.
     */
    override val doInitialRefreshFromNetwork: Boolean
        get() = !createFlow && ((convertAction as? SecurityAction)?.usesExistingFiles() != false && super.doInitialRefreshFromNetwork)

    /**
     * Returning an empty list keeps cached projects out of the create flow and out of security
     * actions on new files.
     */
    override fun cachedItems(): List<ListItem> =
        if (createFlow || (convertAction as? SecurityAction)?.usesExistingFiles() == false)
            emptyList()
        else
            super.cachedItems()

    /**
     * Routes events by whether an action mode is open and by the selection mode; events not
     * handled here go to super.
     */
    @Throws(JSONException::class)
    override fun onEventMainThread(event: Event) {
        if (actionMode != null) {
            when (selectionMode) {
                ProjectViewHolder.SelectionMode.NONE -> super.onEventMainThread(event)

                ProjectViewHolder.SelectionMode.SINGLE -> {
                    when (event.command) {
                        "cmdPagesSelectionCancelled",
                        "cmdPagesSelected" -> {
                            // Only the answer for the PDF waiting in `project` is handled, since
                            // the picker was given that PDF's id as its caller id.
                            if (event.text == (project as? Project)?.projectId()) {
                                // The picked page numbers are exported in the format stored by
                                // onCellPress; an empty array exports nothing.
                                if (event.command == "cmdPagesSelected") (event.data as IntArray).takeIf { it.isNotEmpty() }
                                    ?.let { exportPdf(project as Project, exportFormat as ExportFormat, via, it) }
                                // The pending PDF and format are cleared whether the pages were
                                // picked or the picker was cancelled.
                                project = null
                                exportFormat = null

                                // The action mode stays open after a cancel or an empty pick, so
                                // another PDF can be chosen.
                                if (event.command == "cmdPagesSelected" && (event.data as IntArray).isNotEmpty())
                                    actionMode?.finish()
                            }

                            super.onEventMainThread(event)
                        }

                        "cmdFileSelected" -> {
                            // onActivityResult posts this fragment's hashCode, so a file picked by
                            // another screen is ignored.
                            if (event.number == hashCode()) {
                                toolbarActivity()?.let { activity ->
                                    activity.importPdf(event.data as Uri, via, "Add file", currentFolderId()) {
                                        // The imported file is the one the action runs on.
                                        findProject(it.projectId(), it.isShared())?.let { newProject ->
                                            onCellPress(position = items.indexOf(newProject), project = newProject)
                                        }
                                    }
                                }
                            }
                        }

                        // A new file (create flow) is picked with the add button.
                        "cmdFabPressed" -> if (createFlow && event.number == (if (activity is DrawerActivity) 0 else activity?.hashCode())) selectPdfFile()

                        else -> super.onEventMainThread(event)
                    }
                }

                // In a merge, an imported file is pressed like a tapped item, which adds it to the
                // selection.
                ProjectViewHolder.SelectionMode.MULTI -> {
                    when (event.command) {
                        "cmdFileSelected" -> {
                            if (event.number == hashCode()) {
                                toolbarActivity()?.let { activity ->
                                    activity.importPdf(event.data as Uri, via, "Add merge", currentFolderId()) {
                                        findProject(it.projectId(), it.isShared())?.let { newProject ->
                                            onCellPress(position = items.indexOf(newProject), project = newProject)
                                        }
                                    }
                                }
                            }
                        }

                        "cmdMergingPdf" -> {
                            // A merge has begun, so the selection mode closes.
                            actionMode?.finish()
                        }

                        "cmdFabPressed" -> {
                            // The FAB event's number is 0 when the host is a DrawerActivity and
                            // the activity's hashCode otherwise, and must match.
                            if (event.number == (if (activity is DrawerActivity) 0 else activity?.hashCode()))
                                selectPdfFile()
                        }

                        else -> super.onEventMainThread(event)
                    }
                }
            }
        } else if (createFlow && convertAction == null && event.command == "cmdFabPressed" && event.number == (if (activity is DrawerActivity) 0 else activity?.hashCode())) {
            // Outside an action mode, the create flow's FAB opens the picker for any file type.
            selectPdfFile()
        } else if (createFlow && convertAction == null && event.command == "cmdFileSelected" && event.number == hashCode()) {
            // The convert screen's picked file: a document or image becomes a PDF, a PDF opens.
            convertAndOpenDocument(event.data as Uri, via, importFlow, currentFolderId()) {}
        } else {
            // Every other event outside an action mode goes to super.
            super.onEventMainThread(event)
        }
    }

    /**
     * The arguments are read before saved state, so an action passed in wins over a restored one;
     * only an action passed in makes convertFlow true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cleared first so no stale positions stay before the saved ones are restored.
        selection.clear()
        savedInstanceState?.getIntegerArrayList(SELECTION_KEY)?.let { selection += it }

        importFlow = arguments?.getBoolean("argEditing") == true
        createFlow = arguments?.getBoolean("argCreateFlow") == true

        convertAction = arguments?.let { actionFromBundle(it) }
        convertFlow = convertAction != null

        if (convertFlow)
            // In a convert flow the PDF passed in the arguments becomes the pending project.
            project = arguments?.projectArgument()
        else
            convertAction = savedInstanceState?.let { actionFromBundle(it) }
    }

    /**
     * For a merge, the passed PDF is looked up in the loaded list. When it is found and
     * permissions are granted the merge starts now; when it is found but permissions are not yet
     * granted, or it is not found yet, pendingMerge is set and setItems retries. Without a merge,
     * an action opens selection mode if none is open, and the create flow only sets the title.
     */
    override fun onResume() {
        super.onResume()

        val merging = convertAction == MERGE_PDF
        val newProjectIfPendingMerge = if (merging) {
            (project as? Project)?.let { pdf ->
                findProject(pdf.projectId(), pdf.isShared())
            }
        } else {
            null
        }

        if (newProjectIfPendingMerge != null && checkPermissions(this, 9001, "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            startMerge(newProjectIfPendingMerge)
        } else {
            if (newProjectIfPendingMerge == null && (project == null || !merging)) {
                if (convertAction != null && actionMode == null)
                    beginSelection(null)
                else if (createFlow)
                    activity?.setTitle(R.string.select_a_file)
            } else {
                pendingMerge = true
            }
        }
    }

    /**
     * The pending project is cleared and the search emptied before the new PDF is picked and the
     * action mode begins.
     */
    override fun startMerge(newProject: Project) {
        project = null
        convertAction = MERGE_PDF

        if (searchText.isNotEmpty()) {
            clearSearch()
        }

        beginSelection(newProject)
    }

    /**
     * A null action stores -1 under "argConvertToPdfAction", which actionFromBundle reads as
     * absent; SecurityAction.values()[3] stores 3 under "argPdfSecurityAction".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        with (outState) {
            val action = convertAction
            putInt(if (action is PdfConvertService.Action) "argPdfConvertAction"
            else if (action is SecurityAction) "argPdfSecurityAction" else "argConvertToPdfAction", action?.ordinal ?: -1)
            putIntegerArrayList(SELECTION_KEY, ArrayList(selection))
        }
    }

    /**
     * In an action mode the FAB adds files only to a merge or picks a file in the create flow.
     */
    override val showFab: Boolean
        get() = if (actionMode != null) selectionMode == ProjectViewHolder.SelectionMode.MULTI || createFlow else super.showFab

    override val showRawPdfs: Boolean
        get() = !rawPdfsHidden

    override val showVideos: Boolean
        get() = false

    /**
     * For a merge, the merge menu is inflated and its merge item is stored in
     * projects.button.mergeSelectedPdfs.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (convertAction == MERGE_PDF) {
            activity?.menuInflater?.inflate(R.menu.merge, menu)
            projects.button.mergeSelectedPdfs.set(menu?.findItem(R.id.merge))
        }

        mode?.subtitle = if (selectionMode == ProjectViewHolder.SelectionMode.MULTI) {
            stringOf(R.string.tap_projects_to_select_them)
        } else {
            null
        }

        actionMode = mode
        toolbarActivity()?.setInActionMode(true)

        if (selectionMode == ProjectViewHolder.SelectionMode.MULTI) {
            // If the last picked item is the user's own project, the list is only refreshed;
            // otherwise a non-empty cached folder list forces a reset and a reload.
            val lastSelected = selection.lastOrNull()?.let { i -> items.getOrNull(i) as? Project }

            if (lastSelected != null && !lastSelected.isShared()) {
                refreshList()
                return true
            }

            // Reload when the user has cached project folders
            val folders = Cache.screenItems[Screen.PROJECT_FOLDERS.key + "_" + userKey()] as List<*>?

            if (!folders.isNullOrEmpty()) {
                refreshList(reset = true)
                onRefresh()
                return true
            }
        }

        refreshList()

        return true
    }

    /**
     * The mode is captured before convertAction is cleared, since selectionMode is derived from
     * convertAction.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        super.onDestroyActionMode(mode)

        val previousMode = selectionMode
        convertAction = null
        selection.clear()

        // A convert flow returns to the plain list: search cleared, the root folder reopened after
        // a single pick made inside a subfolder, and the screen refreshed.
        if (convertFlow) {
            convertFlow = false
            convertAction = null
            applySearch("")

            if (previousMode == ProjectViewHolder.SelectionMode.SINGLE && currentFolderId() != 0L)
                Event("cmdOpenFolder", longValue = 0L).send()

            refreshScreen()
        } else {
            refreshList(reset = true)
        }
    }

    /**
     * A grant for request 9001 during a security action applies it to the pending PDF and clears
     * the pending state; any other result goes to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val action = convertAction
        val result = grantResults
        if (requestCode == 9001 && action is SecurityAction &&
            !permissionsDenied(result)) {
            (project as? Project)?.let { pdf ->
                applySecurityAction(action, pdf) {
                    actionMode?.finish()
                }
            }
            project = null
            exportFormat = null
            pendingMerge = false
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * In a merge the title shows the count, and the icons take the accent color only once two or
     * more are picked, the same minimum onActionItemClicked checks.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.let {
            it.title = if (selectionMode == ProjectViewHolder.SelectionMode.MULTI) {
                menu?.run { tintIcons(this, if (selection.size > 1) accentColor(this@UserPdfs) else disabledColor(activity)) }
                formatString(R.string.d_selected, selection.size)
            } else {
                (convertAction as? PdfConvertService.Action)?.actionTitle() ?: stringOf(R.string.select_a_file)
            }
        }

        // A convert flow started for a given project with nothing picked closes its action mode on
        // a later run.
        if (convertFlow && selection.isEmpty() && arguments?.getString("argProject") != null)
            runLater { mode?.finish() }

        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.merge -> {
                if (selection.size > 1) {
                    // Positions that no longer point at a project are dropped; the rest keep tap
                    // order, which is the order passed to mergePdfs.
                    val pdfs = selection.mapNotNull { items.getOrNull(it) as? Project }
                    // The action mode closes only when mergePdfs returns true.
                    if (mergePdfs(this, pdfs, via))
                        mode?.finish()
                } else {
                    showToast(R.string.tap_projects_to_select_them, color = colorOf(this, R.color.error))
                }

                true
            }
            else -> false
        }
    }

    /**
     * Returns true when the press is handled here, so addProject then skips the normal add.
     */
    override fun onCellPress(position: Int, project: ListItem): Boolean {
        when {
            // A file picked to create from opens; in a convert flow it is selected for the action.
            createFlow && actionMode == null -> {
                if (importFlow)
                    editProject(project)
                else
                    openProject(project)

                return true
            }
            // Without an action mode, or for an item that is not a Project, the press is left to
            // the caller.
            actionMode == null || project !is Project -> return false
            convertAction is PdfConvertService.Action -> {
                val action = convertAction as PdfConvertService.Action
                val outputFormat = action.targetFormat()

                // Only a merge has no target format; any other action without one throws.
                if (outputFormat == null) {
                    if (action != MERGE_PDF)
                        throw IllegalStateException("Impossible")

                    // Toggle the position; removing one renumbers the remaining selection
                    if (selection.remove(position))
                        selection.forEach { updateItem(it) }
                    else
                        selection.add(position)

                    updateItem(position)
                    actionMode?.invalidate()

                    return true
                }

                // Restricted downloads need a free download or an upgrade first
                if (outputFormat != ExportFormat.JPG && outputFormat != ExportFormat.PNG && (project.isImported() || pdfsNeedUpgrade()) && !project.isShared() && !hasPremium()) {
                    setProgressVisibility(View.VISIBLE)
                    activity.requestPdfDownload { success ->
                        setProgressVisibility(View.GONE)

                        if (!success)
                            showGenericError()
                        else if (hasPremium())
                            // Once premium is active, the same press runs again and now passes the
                            // gate.
                            onCellPress(position, project)
                        else if (preferences().isFlagSet("prefsKeyFreePdfDownloads"))
                            toolbarActivity()?.showDialog(DialogScreen.SHARE_YOUR_LOVE.create().withArgs(Pair("argReason", "Download PDF")), true)
                        else
                            activity.promptUpgrade("Download${if (project.isImported()) " imported" else ""} PDF")
                    }

                    return true
                }

                // Precedence is (supportsAllPages and not SPLIT_PDF) or a single page, so a split
                // of a one-page PDF exports at once.
                viewHolderFor(project)?.prepareFile(project, true, true) { pdf ->
                    // A split keeps the pages the user picks; the other formats take the whole PDF in one file.
                    if (outputFormat.supportsAllPages() && action != PdfConvertService.Action.SPLIT_PDF || project.pages.size == 1) {
                        exportPdf(pdf as Project, outputFormat, via)
                        actionMode?.finish()
                    } else {
                        // The PDF and format wait here until the pages picker answers with
                        // cmdPagesSelected.
                        this@UserPdfs.project = pdf
                        exportFormat = outputFormat
                        pendingMerge = false

                        // The pages picker answers with cmdPagesSelected (text: this PDF's id), which exports the picked pages.
                        ProjectPagesPicker().withArgs("argProject" to com.dorderio.core.base.gson.toJson(pdf), "argCallerId" to (pdf as Project).projectId())
                            .show(childFragmentManager, "pagesPicker")
                    }
                }

                return true
            }
            convertAction is SecurityAction -> {
                val action = convertAction as SecurityAction

                // Security actions have the same gate as downloads, without the JPG and PNG
                // exception, and go straight to the upgrade prompt.
                if ((project.isImported() || pdfsNeedUpgrade()) && !project.isShared() && !hasPremium()) {
                    activity.promptUpgrade("Download${if (project.isImported()) " imported" else ""} PDF")

                    return true
                }

                // Once the file is prepared, the action is applied and the action mode closes when
                // it completes.
                viewHolderFor(project)?.prepareFile(project, true, true) { pdf ->
                    applySecurityAction(action, pdf as Project) {
                        actionMode?.finish()
                    }
                }

                return true
            }
            else -> return false
        }
    }

    /**
     * Does nothing without an action. A given PDF's index is added to the selection before the
     * action mode starts with this fragment as its callback.
     */
    fun beginSelection(pdf: Project?) {
        if (convertAction == null)
            return

        if (pdf != null) {
            val index = items.indexOf(pdf)
            selection.add(index)
            updateItem(index)
        }

        rootView(this)?.startActionMode(this)
    }

    /** "Select a file": the document picker (any file on the convert screen), whose file comes back as this screen's "cmdFileSelected". */
    override fun selectPdfFile() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(if (createFlow && convertAction == null) "*/*" else "application/pdf"), REQUEST_PDF)

    /**
     * A picked URI is posted with this fragment's hashCode so onEventMainThread can tell its own
     * result; a cancel or other request goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PDF && resultCode == Activity.RESULT_OK)
            data?.data?.let { Event("cmdFileSelected", number = hashCode(), data = it).post() }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Selected positions from the insertion point shift down: selection [1, 4] with an insert at 4
     * becomes [1, 5].
     */
    override fun add(index: Int, element: ListItem) {
        // Selected positions from the insertion point move down by one
        selection.indices.filter { selection[it] >= index }.forEach { selection[it] = selection[it] + 1 }
        // The position cache is cleared because every index from the insertion point has changed.
        positionCache().clear()

        super.add(index, element)
    }
}
