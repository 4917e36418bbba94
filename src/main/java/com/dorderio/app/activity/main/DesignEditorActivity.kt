package com.dorderio.app.activity.main

import com.dorderio.app.utilities.copyPickedToCache
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import webview.setElementImage
import com.dorderio.app.Screen
import com.dorderio.core.util.withArgs
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.core.util.startServiceCompat
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.openUrl
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.notificationManager
import pages.Page
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.model.BackgroundRemovalAvailable
import com.dorderio.app.utilities.canCheckScheduledPosts
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.prefs
import com.dorderio.core.base.set
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getObject
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.networkStatus
import com.dorderio.core.util.sendEmail
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject
import web.callEditor
import web.callEditorWithJson
import web.evaluateScript
import web.loadWebUrl
import java.lang.ref.WeakReference

/**
 * The design editor: the web editor page in a WebView, driven from here. The page reports its events
 * through the `AndroidEditor` interface ([EditorBridge.onEvent]); each event goes to its helper
 * (EditorEventListener, SelectionHandler, ProcessHistory, ...), and native actions are sent to the
 * page as `AppBridge` calls (web.*).
 *
 * Extras: argProjectId, argProject (JSON), argUrlString, argEditorCurrentPage,
 * argOnEditorLoadedJsStringToRun, argOnPageChangedJsStringToRun, argPrintPages, argScheduledPostIds (designs
 * of scheduled posts: after a reload the posts are checked).
 */
class DesignEditorActivity : Hilt_DesignEditorActivity(EditorTopBarActionType.values()) {

    enum class PrintStep { IMAGES, BLEED, PROOF }

    /** What to do once the design is saved. */
    enum class ActionOnSave { SHARE, DOWNLOAD, PRINT, SCHEDULE, EXIT }

    override val layoutRes: Int get() = R.layout.activity_design_editor

    private val handler = Handler(Looper.getMainLooper())

    /** Editor event name -> handler, as the page reports them through [EditorBridge]. */
    val eventHandlers = HashMap<String, (JSONObject?, JSONArray?, String?) -> Unit>()

    val webView: WebView? get() = findCachedViewById(R.id.webView) as WebView?

    fun findCachedViewById(id: Int): View? = findViewById(id)

    // Project and page
    var project: Project? = null
    var projectId: String? = null
    var currentPage = 1
    val currentPageNumber: Int get() = currentPage
    var initialPage = 1
    var printPages: List<Int>? = null
    var scheduledPostIds = mutableListOf<Long>()
    val ignoredPageIds = HashSet<Long>()
    val pagesWithUnsavedChanges = HashSet<String>()

    // Loading
    var lock: Any? = null
    var editorLoaded = false
    var editorLoading = true
    var editorReloading = false
    var editorJustLoaded = false
    var skipLoadedCallback = false
    var webViewReady = false
    var loadStartTime = 0L
    var pendingWebUrl: String? = null
    var jsStringToRunOnLoad: String? = null
    var onPageChangedJs: String? = null
    var pageChangeHandled = false
    var editorVersion = 0
    var historyVersion = 0
    var inBackground = false
    var stopped = false
    private var afterReload: (() -> Unit)? = null

    // Saving
    var designModified = false
    var pagesChanged = false
    var structureChanged = false
    var actionOnSave: ActionOnSave? = null
    var pendingFlow: ExportFlow? = null
    var savedSuccessfully = false
    var waitingForSave = false
    var pendingSave = false
    var autosaveBlocked = false
    var saveDialogShown = false
    var usernameDialogShown = false
    var reloadRequested = false
    var contactBlocked = false
    var savedVersion = -1
    var storedVersion = -1
    var savingNow = false
    var busyNow = false
    var lastNetworkStatus: String = ""
    var blockingDialog: AlertDialog? = null
    var lastSaveError: String? = null
    private val onSavedActions = ArrayList<() -> Unit>()
    val licenses = LinkedHashMap<String, EditorElement>()

    // Selection and editing
    var snackbarRef: WeakReference<Snackbar>? = null
    val snackbarReference: WeakReference<Snackbar>? get() = snackbarRef
    var ignoreNextSelection = false
    var areGuidesEnabled = true
    var isLayingOut = false
    var currentPrintStep: PrintStep? = null
    var printReadyFlow: ExportFlow? = null
    val clAdjust: View? get() = null
    val teAdjust: View? get() = null
    var waitingForNextStatisticsRequest = false
    var selectedElements: List<Pair<String, Int>> = emptyList()
    var selectedElementId: String? = null
    var editingRestricted = false
    var isWaitingForHistory = false
    var canUndo = false
    var canRedo = false
    var lastRestoredState = -1
    var waitingForCustomEditor = false
    var lastEditedText: String? = null
    val elements = ArrayList<EditorElement>()
    var backgroundRemovalElementId: String? = null
    var showingCropControls = false
    var barsStateBeforeCrop = 0
    private var actionMode = false
    private var toolPanelShown = false
    val editorContent: View? get() = webView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(savedInstanceState: Bundle?) {
        loadStartTime = System.currentTimeMillis()
        projectId = intent.getStringExtra("argProjectId")
        project = intent.extras?.getObject("argProject", object : TypeToken<Project>() {})
        if (projectId == null) projectId = project?.encodedId?.takeIf { it.isNotEmpty() }
        currentPage = intent.getIntExtra("argEditorCurrentPage", 1)
        initialPage = currentPage
        printPages = intent.getIntegerArrayListExtra("argPrintPages")
        intent.getLongArrayExtra("argScheduledPostIds")?.let { scheduledPostIds.addAll(it.toList()) }
        jsStringToRunOnLoad = intent.getStringExtra("argOnEditorLoadedJsStringToRun")
        onPageChangedJs = intent.getStringExtra("argOnPageChangedJsStringToRun")
        lastNetworkStatus = networkStatus

        setUpEditorEventListeners()

        webView?.run {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(EditorBridge(), "AndroidEditor")
            editorUrl()?.let { loadWebUrl(it) }
        }
        findCachedViewById(R.id.bCancel)?.setOnClickListener { onCancelAction() }
        findCachedViewById(R.id.bAccept)?.setOnClickListener { onAcceptAction() }
        // The bars' buttons: the top bar's actions, then adding to the design and the selected element's tools.
        mapOf(R.id.bUndo to EditorTopBarActionType.UNDO, R.id.bRedo to EditorTopBarActionType.REDO, R.id.bLayersP to EditorTopBarActionType.LAYERS,
            R.id.bLayersL to EditorTopBarActionType.LAYERS, R.id.bPagesP to EditorTopBarActionType.PAGES, R.id.bPagesL to EditorTopBarActionType.PAGES,
            R.id.bShare to EditorTopBarActionType.SHARE).forEach { (id, action) -> findCachedViewById(id)?.setOnClickListener { onTopBarAction(action) } }
        findCachedViewById(R.id.bAddElement)?.setOnClickListener { showElementPicker() }
        findCachedViewById(R.id.bAddPage)?.setOnClickListener { pickTemplate(PickTemplateFlow.EDITOR_ADD_PAGE) }
        findCachedViewById(R.id.bChangeTemplate)?.setOnClickListener { pickTemplate(PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) }
        findCachedViewById(R.id.bBackground)?.setOnClickListener { pickImage(MediaPickingFlow.EDITOR_BACKGROUND) }
        findCachedViewById(R.id.bElementRemoveBackground)?.setOnClickListener { selectedElementId?.let(::removeBackground) }
    }

    /** Runs the top bar's [action]: undo, redo, the layers, the page order, the export sheet or save. */
    fun onTopBarAction(action: EditorTopBarActionType) {
        when (action) {
            EditorTopBarActionType.UNDO -> undo()
            EditorTopBarActionType.REDO -> redo()
            EditorTopBarActionType.LAYERS -> openLayers()
            EditorTopBarActionType.PAGES -> if (project != null) DesignEditorActivityDoWithCleanProjectPullOutOrder(this)
            EditorTopBarActionType.SHARE -> showExportBottomSheet()
            EditorTopBarActionType.SAVE -> saveDesign(false)
        }
    }

    /** Opens the template picker for this design in [flow] (add a page, or change the current page's template). */
    fun pickTemplate(flow: PickTemplateFlow) {
        val design = project ?: return
        startActivity(createIntent(this, com.dorderio.app.activity.PickTemplateActivity::class.java, "argPickTemplateFlowType" to flow,
            "argProject" to jsonString(design), "argLayoutFormat" to design.findProjectFormat()?.let { jsonString(it) },
            "argEditorCurrentPage" to currentPage, "index" to currentPage - 1))
    }

    /** The element a picked photo replaces ("background" for the background). */
    var replacingImageId: String? = null

    /** Opens the photo picker to replace the selected image ([MediaPickingFlow.EDITOR_IMAGE]) or to set the background. */
    fun pickImage(flow: MediaPickingFlow) {
        replacingImageId = if (flow == MediaPickingFlow.EDITOR_BACKGROUND) "background" else selectedElementId ?: return
        startActivityForResult(createIntent(this, com.dorderio.app.activity.PhotoPickerActivity::class.java, "argMediaPickingFlow" to flow.name), 4130)
    }

    /** The picked photo (a copy in the cache) goes on the element it was picked for. */
    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != 4130 || resultCode != RESULT_OK || uri == null) return
        val flow = MediaPickingFlow.values().firstOrNull { it.name == data.getStringExtra("argMediaPickingFlow") }
        val file = runCatching { copyPickedToCache(uri) }.getOrElse { return showError(it) }
        updateImage(Media().apply { path = file.path; willReplaceSvgId = replacingImageId }, flow)
    }

    /** The page to load: the launch URL, or the editor of [projectId] on the web host. */
    fun editorUrl(): String? = intent.getStringExtra("argUrlString")
        ?: projectId?.let { "${ApiEndpoint.current.webUrl()}editor/?id=$it&clean=true" }

    private fun setUpEditorEventListeners() {
        val onPageSaved = DesignEditorActivitySetUpEditorEventListeners9(this)
        val selection = SelectionHandler(this)
        val history = ProcessHistory(this)
        eventHandlers["loaded"] = EditorEventListener(this)
        eventHandlers["design.loaded"] = { jo, ja, s ->
            if (jo?.optBoolean("edited") == true) DesignEditorActivitySetUpEditorEventListeners12(onPageSaved)(jo, ja, s)
            else DesignEditorActivitySetUpEditorEventListeners13(onPageSaved)(jo, ja, s)
            compareStoredHistoryVersionWithCurrent()
        }
        eventHandlers["save.ok"] = { jo, ja, s ->
            DesignEditorActivitySetUpEditorEventListeners11(this)(jo, ja, s)
            notifySaveService("SAVED" to true)
            lastSaveError = null
            finishSave(pageChanged = false)
        }
        eventHandlers["save.failed"] = { jo, ja, s ->
            lastSaveError = jo?.optString("error")?.takeIf { it.isNotEmpty() } ?: s
            jo?.optString("svg")?.takeIf { it.isNotEmpty() }?.let { storePageVersion(it, jo.optInt("version", historyVersion)) }
            DesignEditorActivitySetUpEditorEventListeners10(this)(jo, ja, s)
            // The save notification offers Save (back into the editor) or Discard.
            if (!savedSuccessfully) notifySaveService("ERROR_TITLE" to getString(R.string.we_are_having_trouble_saving_your_project),
                "ERROR_MESSAGE" to (lastSaveError ?: getString(R.string.please_try_again_soon)))
        }
        eventHandlers["page.changed"] = { jo, ja, s ->
            jo?.optInt("page_number", currentPage)?.let { currentPage = it }
            // A page the design did not have (one just added): the design is fetched again.
            if ((project?.pages?.size ?: currentPage) < currentPage) fetchCurrentPage(fromRefreshPageInfo = true, fromMoveToPage = false)
            DesignEditorActivitySetUpEditorEventListeners14(this)(jo, ja, s)
        }
        eventHandlers["pages.changed"] = { jo, ja, s ->
            DesignEditorActivitySetUpEditorEventListenersOnPagesChanged1(this)(jo ?: JSONObject(), ja ?: JSONArray(), s.orEmpty())
        }
        eventHandlers["history"] = HistoryProcessorWithLayers(history)
        eventHandlers["shapes"] = ProcessShapesHandler
        eventHandlers["selection.tap"] = SingleTapSelection(selection)
        eventHandlers["selection.doubletap"] = DoubleTapSelection(selection)
        eventHandlers["element.selected"] = { jo, _, _ -> ElementSelectedHandler(this)(jo?.optString("id")?.takeIf { it.isNotEmpty() }) }
        eventHandlers["element.select"] = SelectedElementFilter(this)
        val hideCrop = HideCropControls(this)
        eventHandlers["crop.show"] = ShowCropControlsFilter(ShowCropControls(this))
        eventHandlers["crop.hide"] = HideCropControlsFilter(hideCrop)
        eventHandlers["crop.hide.background"] = BackgroundFallbackFilter(hideCrop)
        eventHandlers["zoom.fit"] = ZoomFitHandler(this)
        eventHandlers["file.caught"] = FileCaughtFilter(this)
        eventHandlers["element.restricted"] = { jo, _, _ -> jo?.let { showRestrictedOptions(it) } }
        eventHandlers["printing.error"] = DesignEditorActivitySetUpEditorEventListeners15(this)
        eventHandlers["reload"] = ReloadEditorHandler(this)
        eventHandlers["background.added"] = AddBackgroundFilter(this)
        eventHandlers["save_to_file.progress"] = SaveProgressHandler(this)
        eventHandlers["save_to_file.failed"] = SaveErrorHandler(this)
        eventHandlers["save_to_file.done"] = { _, _, _ -> onSavedToFile() }
        eventHandlers["background_removal"] = { jo, _, s ->
            BackgroundRemovalListener(this)(jo, jo?.has("error") != true, s ?: jo?.optString("id"))
        }
    }

    /** What the page calls (window.AndroidEditor.onEvent(name, json)). */
    inner class EditorBridge {
        @JavascriptInterface
        fun onEvent(name: String, data: String?) {
            runOnUiThread { dispatchEditorEvent(name, data) }
        }
    }

    /** Hands an editor event to its handler; [data] is a JSON object, a JSON array or plain text. */
    fun dispatchEditorEvent(name: String, data: String?) {
        val handler = eventHandlers[name] ?: return Logger.w("Unhandled editor event $name")
        val text = data?.trim()
        try {
            when {
                text == null -> handler(null, null, null)
                text.startsWith("{") -> handler(JSONObject(text), null, null)
                text.startsWith("[") -> handler(null, JSONArray(text), null)
                else -> handler(null, null, text)
            }
        } catch (e: Throwable) {
            Logger.error(Exception("Editor event $name failed", e))
        }
    }

    // Loading

    fun resetEditorState() {
        selectedElements = emptyList()
        selectedElementId = null
        canUndo = false
        canRedo = false
        updateUndoRedo()
    }

    /** Fetches the design [projectId] from the server when it is not the one at hand; [done] gets whether a project is there. */
    fun loadProject(force: Boolean, done: (Boolean) -> Unit) {
        val id = projectId ?: return done(false)
        if (!force && project?.encodedId == id) return done(true)
        FirestarterK<JSONObject?>(this, "brand/companies/${companyId()}/designs/$id", env = ApiEndpoint.active.brandApiUrl()) { response ->
            response.data?.toString().fromJson(object : TypeToken<Project>() {})?.let { project = it }
            done(project?.encodedId == id)
        }
    }

    fun reloadEditor() {
        editorReloading = true
        editorLoaded = false
        webView?.reload()
    }

    fun reloadDesign(force: Boolean, then: () -> Unit) {
        afterReload = then
        editorLoading = true
        webView?.callEditor("reload", if (force) "force" else null)
    }

    fun finishReload() {
        hideProgress()
    }

    fun currentScreen(): RecyclerFragment<*>? = currentScreen as? RecyclerFragment<*>

    val currentFragment: RecyclerFragment<*>? get() = currentScreen()

    fun updateEditorState() {
        refreshActions(editorLoaded)
    }

    /** The editor finished loading the design: run what the launch asked for. */
    fun onEditorLoaded(firstLoad: Boolean) {
        val showEditor = DesignEditorActivityEditorLoaded2(this)
        if (firstLoad) showEditor() else DesignEditorActivityEditorLoaded3(this, showEditor)()
        webViewReady = true
        jsStringToRunOnLoad?.let { js -> webView?.evaluateScript(js) }
        jsStringToRunOnLoad = null
        afterReload?.let { afterReload = null; it() }
        // The scheduled posts that show this design, checked after a reload.
        if (firstLoad && scheduledPostIds.isEmpty() && canCheckScheduledPosts()) fetchScheduledPosts(false, arrayOf("project_id=$projectId")) { posts ->
            posts?.map { it.pageId }?.filter { it !in scheduledPostIds }?.let { scheduledPostIds.addAll(it) }
        }
    }

    fun refreshActions(enabled: Boolean) {
        updateUndoRedo()
    }

    // Saving

    fun onDesignEdited() {
        designModified = true
    }

    /** Asks the page to save; [onSaved] runs when the page reports the save. */
    fun saveDesign(autoSave: Boolean = false, onSaved: (() -> Unit)? = null) {
        onSaved?.let { onSavedActions.add(it) }
        savedSuccessfully = false
        savingNow = true
        notifySaveService()
        webView?.callEditor("save", if (autoSave) "auto" else null)
    }

    fun autosave(dismissBlocker: Boolean) {
        if (dismissBlocker) blockingDialog?.dismiss()
        saveDesign(true)
    }

    fun scheduleSave(prepare: () -> Unit) {
        prepare()
        handler.postDelayed({ saveDesign(true) }, 1000L)
    }

    fun finishSave(pageChanged: Boolean) {
        waitingForSave = false
        savingNow = false
        if (savedSuccessfully) {
            designModified = false
            pagesChanged = false
            structureChanged = false
            savedVersion = historyVersion
        }
        val actions = ArrayList(onSavedActions)
        onSavedActions.clear()
        actions.forEach { it() }
        // What waited for the save (e.g. leaving the editor) runs once it worked.
        if (savedSuccessfully) actionOnSave?.let { performActionOnSave(it, true) }
    }

    /** True when the save that just ended succeeded. */
    fun onSaveFinished(): Boolean {
        hideProgress()
        setBusy(false)
        return savedSuccessfully
    }

    fun performActionOnSave(action: ActionOnSave, saved: Boolean) {
        actionOnSave = null
        when (action) {
            ActionOnSave.EXIT -> finish()
            // Printing works on the design as the server has it (is it printable?).
            ActionOnSave.PRINT -> DesignEditorActivityDoWithCleanProject1(this, action).also { cleanProjectAction = it }()
            else -> pendingFlow = runCatching { ExportFlow.valueOf(action.name) }.getOrNull()
        }
    }

    fun saveAction(action: ActionOnSave) {
        actionOnSave = action
        saveDesign(false)
    }

    fun saveAndExport(flow: ExportFlow?) {
        pendingFlow = flow
        saveDesign(false)
    }

    fun canRetrySave(): Boolean = !savingNow

    /** Tells EditorSaveService (the save notification) how saving the open design goes. */
    fun notifySaveService(vararg extras: Pair<String, Any?>) {
        startService(createIntent(this, EditorSaveService::class.java, "item" to projectId, "argProject" to project?.let { jsonString(it) }, *extras))
    }

    /**
     * The save notification's Save reopens the editor (FROM_ERROR_NOTIFICATION): save again. The template picker
     * returns here with the scripts that add the page or set the template: the loaded editor runs its script at
     * once (else on load), and the page-change script when the page has moved.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("FROM_ERROR_NOTIFICATION", false) && editorLoaded) saveDesign(false)
        intent.getStringExtra("argOnPageChangedJsStringToRun")?.let { onPageChangedJs = it }
        intent.getStringExtra("argOnEditorLoadedJsStringToRun")?.let { js ->
            if (!editorLoaded) jsStringToRunOnLoad = js
            else { intent.removeExtra("argOnEditorLoadedJsStringToRun"); webView?.evaluateScript(js) }
        }
    }

    /** Back closes the shown panel (the back stack's top) first; else it leaves through [EditorExitHandler] (saving first when needed). */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack()
        else if (pendingUploadIds.isEmpty()) EditorExitHandler(this)() else ShowCancelUploadDialog(pendingUploadIds.toList()) { EditorExitHandler(this)() }.show()
    }

    /** The editor goes while a save runs: the save notification tells the user (with Edit). */
    override fun onDestroy() {
        if (savingNow && !isChangingConfigurations) notifySaveService("KILLED" to true)
        super.onDestroy()
    }

    fun saveAndExitEditor() = saveAction(ActionOnSave.EXIT)

    /** Leaves the editor, dropping what is not saved. */
    fun exitEditor() {
        blockingDialog?.dismiss()
        finishEditor()
    }

    fun finishEditor() {
        syncState(saveState = true)
        finish()
    }

    fun logEditorException(tag: String, e: Throwable) {
        Logger.error(Exception("$tag (project $projectId)", e))
        contactSupport(tag, e.message)
    }

    fun resetSaveState() {
        savingNow = false
        waitingForSave = false
    }

    fun setSaving(saving: Boolean) {
        this.savingNow = saving
    }

    fun setBusy(busy: Boolean) {
        this.busyNow = busy
        setProgressVisibility(if (busy) View.VISIBLE else View.GONE)
    }

    fun setInteractive() {
        setBusy(false)
        webView?.isEnabled = true
    }

    /**
     * Shows (or, without a title, clears) the note that the design is not saved. [allowBlock]: the
     * design is stored on the device, so autosave may stay blocked until the user saves.
     */
    fun showSaveAlert(title: String? = null, message: String? = null, allowBlock: Boolean = false) {
        saveDialogShown = title != null
        (findCachedViewById(R.id.tvSaveAlert) as TextView?)?.run {
            text = listOfNotNull(title, message).joinToString("\n")
            visibility = if (title != null) View.VISIBLE else View.GONE
        }
        if (title == null) blockingDialog?.dismiss()
        else if (allowBlock) autosaveBlocked = true
    }

    fun retryUsernameSave(origin: String, retry: () -> Unit) {
        usernameDialogShown = true
        Logger.warn("Username missing on save ($origin), retrying")
        retry()
    }

    /** Loads the licences of the media the design holds (the page's licensed elements) into [licenses], then runs [then]. */
    fun loadLicenses(then: () -> Unit) = requestElements("licensed") { found ->
        found.forEach { licenses.getOrPut(it.id) { it } }
        then()
    }

    /** Keeps the current page's design ([svg], history [version]) on the device until a save reaches it; the next load offers it back. */
    fun storePageVersion(svg: String, version: Int) {
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return
        runCatching { page.localFile.apply { parentFile?.mkdirs() }.writeText(svg) }.onFailure { return Logger.error(Exception(it)) }
        prefs.edit().putInt("prefsKeyLatestVersionStoredForId_${page.id}", version).apply()
        storedVersion = version
    }

    fun contactSupport(topic: String, message: String?) {
        sendEmail(getString(R.string.support_at_app_com), topic, message.orEmpty())
    }

    /** Remembers the open design so the save service and a restart find it. */
    fun syncState(saveState: Boolean) {
        if (saveState) projectId?.let { prefs.set("prefsKeyLastEditedProject", it) }
    }

    fun refreshPageList() {
        currentScreen()?.refresh()
    }

    // Selection

    fun onElementsSelected(elements: List<Pair<String, Int>>, isDoubleTap: Boolean) {
        selectedElements = elements
        selectedElementId = elements.firstOrNull()?.first
        toggleElementPanel(elements.isNotEmpty())
        if (isDoubleTap && elements.size == 1 && elements[0].second == ElementType.text.ordinal)
            showCustomEditor(true)
        // A double-tapped image is replaced with a picked photo.
        else if (isDoubleTap && elements.size == 1 && elements[0].second == ElementType.image.ordinal)
            pickImage(MediaPickingFlow.EDITOR_IMAGE)
        // The tapped background asks for a colour: the brand kit's colours show in the panel (once), and the picked one comes back as cmdColorSelected.
        else if (elements.size == 1 && elements[0].second == ElementType.background.ordinal &&
            supportFragmentManager.findFragmentById(R.id.flEditorPanel) !is com.dorderio.app.fragments.library.BrandKitColors)
            showScreen(Screen.BRAND_KIT_COLORS.create().withArgs("argBrandKitContext" to (if (BrandKitContext.current().isCompany)
                BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal), R.id.flEditorPanel, null, true)
    }

    fun setSelectedElement(id: String) {
        selectedElementId = id
    }

    fun selectElement(id: String) {
        webView?.callEditor("select", id)
    }

    fun refreshSelection(requestLayers: Boolean) {
        webView?.callEditor("selection", if (requestLayers) "layers" else null)
    }

    fun isPrintFlow(): Boolean = printPages != null

    fun refreshPrintControls() {
        findCachedViewById(R.id.rlEditorAction)?.visibility = if (isPrintFlow()) View.VISIBLE else View.GONE
    }

    fun selectTool(tool: View?) {
        tool?.isSelected = true
    }

    fun isEditingRestricted(): Boolean = editingRestricted

    fun hidePanels() {
        toggleToolPanel(false)
        toggleElementPanel(false)
    }

    fun finishEditing() {
        waitingForNextStatisticsRequest = false
        webView?.callEditor("deselect")
    }

    fun findEditorFragment(): RecyclerFragment<*>? = currentScreen()

    fun applyTextChange(element: EditorElement) {
        webView?.callEditorWithJson("text", JSONObject().put("id", element.id).put("text", element.text).toString())
    }

    fun updateUndoRedo() {
        findCachedViewById(R.id.bUndo)?.isEnabled = canUndo
        findCachedViewById(R.id.bRedo)?.isEnabled = canRedo
    }

    fun undo() = callEditorSafely("undo")

    fun redo() = callEditorSafely("redo")

    fun showCustomEditor(show: Boolean) {
        waitingForCustomEditor = false
        toggleToolPanel(show)
    }

    // Panels, crop and background removal

    fun toggleElementPanel(show: Boolean) {
        findCachedViewById(R.id.llElementPanel)?.visibility = if (show) View.VISIBLE else View.GONE
        findCachedViewById(R.id.bElementRemoveBackground)?.visibility = if (BackgroundRemovalAvailable.instance()) View.VISIBLE else View.GONE
    }

    fun isToolPanelShown(): Boolean = toolPanelShown

    fun toggleToolPanel(show: Boolean) {
        toolPanelShown = show
    }

    fun closeActivePanels() = hidePanels()

    fun setActionMode(on: Boolean) {
        actionMode = on
    }

    fun isInActionMode(): Boolean = actionMode

    /** Hides the editor bars and returns which were visible (bit 0 top, bit 1 bottom). */
    fun collapseBars(): Int {
        var state = 0
        findCachedViewById(R.id.rlEditorTopBar)?.let { if (it.visibility == View.VISIBLE) state = state or 1 }
        findCachedViewById(R.id.llEditorBottomBar)?.let { if (it.visibility == View.VISIBLE) state = state or 2 }
        return state
    }

    fun hideCropControls() = endActionMode()

    private fun endActionMode() {
        setActionMode(false)
        showingCropControls = false
        findCachedViewById(R.id.rlEditorAction)?.visibility = View.GONE
        findCachedViewById(R.id.tvEditorActionTitle)?.visibility = View.GONE
        if (barsStateBeforeCrop and 1 != 0) findCachedViewById(R.id.rlEditorTopBar)?.visibility = View.VISIBLE
        if (barsStateBeforeCrop and 2 != 0) findCachedViewById(R.id.llEditorBottomBar)?.visibility = View.VISIBLE
    }

    private fun onCancelAction() {
        if (showingCropControls) webView?.callEditor("crop", "cancel")
        endActionMode()
    }

    private fun onAcceptAction() {
        if (showingCropControls) webView?.callEditor("crop", "accept")
        endActionMode()
    }

    fun removeBackground(elementId: String) {
        updateBackgroundRemovalTarget(elementId)
        webView?.callEditor("remove_background", elementId)
    }

    fun updateBackgroundRemovalTarget(elementId: String?) {
        backgroundRemovalElementId = elementId
    }

    fun currentLayers(): List<EditorElement> = elements

    fun updateLayers(layers: List<EditorElement>) {
        webView?.callEditor("layers")
    }

    /** Sets the background colour (0 = none). */
    fun setBackgroundColor(color: Int) = SetBackgroundHandler(this)(color)

    fun isShowingProgress(): Boolean = !isIdle

    /** Opens the stickers and icons picker (OnlineElementPicker) in the panel; the picked one comes back as cmdMediaSelected. */
    fun showElementPicker() = showScreen(Screen.ONLINE_ELEMENT_PICKER.create().withArgs("argMediaPickingFlow" to MediaPickingFlow.EDITOR_IMAGE.name),
        R.id.flEditorPanel, null, true)

    /**
     * A restricted element (of a locked template) was selected: the page gives its type and the
     * options allowed for it, which the panel lists (RestrictedPicker) for the user to pick one.
     */
    fun showRestrictedOptions(json: JSONObject) {
        val type = runCatching { RestrictedContentType.valueOf(json.optString("type")) }.getOrNull() ?: return
        json.optString("id").takeIf { it.isNotEmpty() }?.let { selectedElementId = it }
        editingRestricted = true
        val picker = Screen.RESTRICTED_PICKER.create().withArgs("index" to type.ordinal, "argOptions" to (json.optJSONArray("options") ?: JSONArray()).toString())
        showScreen(picker, R.id.flEditorPanel)
    }

    /** The app's events while the editor shows: a picked restricted option, layer requests. */
    fun onEventMainThread(event: Event) {
        when (event.name) {
            // A restricted element's allowed option was picked (RestrictedPicker).
            "cmdElementSelected" -> if (event.restriction is RestrictedContentType) {
                val id = selectedElementId ?: return
                val option = event.option as? EditorElement.Option
                webView?.callEditorWithJson("restricted", JSONObject()
                    .put("id", id)
                    .put("type", (event.restriction as RestrictedContentType).name)
                    .put("value", event.data?.toString())
                    .put("option_id", option?.id)
                    .put("is_vector", event.flag == true)
                    .toString())
                onDesignEdited()
            }
            "cmdRequestLayers", "cmdReloadLayer" -> refreshSelection(true)
            // The page's elements (its answer to the layers request): the layer list shows them.
            "cmdProcessShapes" -> (event.data as? JSONArray)?.toString().fromJson(object : TypeToken<List<EditorElement>>() {})?.let {
                elements.clear(); elements.addAll(it)
                if (initialElements.isEmpty()) initialElements.addAll(it)
                refreshLayers()
            }
            "cmdAddLayers" -> (event.data as? List<*>)?.filterIsInstance<EditorElement>()?.let { added ->
                elements.removeAll { e -> added.any { it.id == e.id } }; elements.addAll(added); refreshLayers()
            }
            // A colour picked for the background.
            "cmdColorSelected" -> if (event.number != -1) setBackgroundColor(event.number)
            // The licence pull-out: a watermarked draft goes on unlicensed; bought media lose their paid flag and the share goes on.
            "cmdProceedUnlicensed" -> licenceShare?.invoke(true).also { licenceShare = null }
            // The pull-out is done with (skipped, or licensed for good): it leaves the panel.
            "cmdHidePullOutPicker" -> if (supportFragmentManager.findFragmentById(R.id.flEditorPanel) is com.dorderio.app.fragments.editor.PullOutMediaLicensePayment) supportFragmentManager.popBackStack()
            "cmdOnLicensed" -> { (event.assetsByLicenseId as? Map<*, *>)?.keys?.forEach { licenses[it.toString()]?.paid = false }; licenceShare?.invoke(false).also { licenceShare = null } }
            // Pages chosen in the pages picker (0-based): saved to a file through the page.
            "cmdPagesSelected" -> if (event.text == "saveToFile") (event.data as? IntArray)?.takeIf { it.isNotEmpty() }?.let { saveToFile(pagesToSaveAs, it.toList()) }
            // A sticker or icon picked online (OnlineElementPicker): it replaces the element it was picked for, else the page adds it.
            "cmdMediaSelected" -> event.media?.takeIf { it.url != null && event.mediaPickingFlow != MediaPickingFlow.EDITOR_BACKGROUND }?.let { media ->
                if (media.willReplaceSvgId != null) return updateImage(media, event.mediaPickingFlow)
                registerMedia(media, "vector")
                webView?.callEditorWithJson("add", JSONObject().put("type", "sticker").put("source", JSONObject().put("url", media.url))
                    .put("description", media.description).put("clean", event.flag == true).toString())
                onDesignEdited()
            }
            // An upload of a picked photo ended: the element gets the uploaded original.
            "cmdPhotoUploaded", "cmdPhotoUploadCancelled" -> (event.data as? String)?.takeIf { pendingUploadIds.remove(it) }?.let { id ->
                val url = uploads.remove(id)?.url
                if (event.name == "cmdPhotoUploaded" && url != null)
                    webView?.setElementImage(id, JSONObject().put("source", JSONObject().put("url", url)).put("keep_box_size", true).toString())
                replacingElementIds.remove(id)
                updateUploadingState()
            }
        }
    }


    /**
     * Asks the page whether the editor is there after a call ([label] names the call in the log);
     * [callback] gets true when it is (the call may be repeated), false when not.
     */
    fun checkEditorResult(label: String, callback: (Any?) -> Unit) {
        webView?.evaluateJavascript("typeof AppBridge !== 'undefined' && !!AppBridge.editor") { result ->
            if (result != "true") Logger.w("Editor not ready for $label")
            callback(result == "true")
        } ?: callback(false)
    }

    /** When the download manager ends download [id] of [url], the file's notification says whether it worked. */
    fun watchDownload(id: Long, url: String, name: String) {
        val app = applicationContext
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) {
                if (intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                app.unregisterReceiver(this)
                val manager = app.getSystemService(android.app.DownloadManager::class.java)
                val status = manager.query(android.app.DownloadManager.Query().setFilterById(id))?.use { c ->
                    if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS)) else null }
                if (status == android.app.DownloadManager.STATUS_FAILED) com.dorderio.app.network.FileNotificationService.onDownloadFailed(url, name, url)
                else com.dorderio.app.network.FileNotificationService.onDownloaded(url, name)
            }
        }
        app.registerReceiver(receiver, android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE), android.content.Context.RECEIVER_EXPORTED)
    }

    /** Sends [action] to the editor; when the page reports the call failed, it is checked and retried. */
    fun callEditorSafely(action: String, param: String? = null) {
        val call = SafeEditorCall(this, param, action)
        eventHandlers["call.failed"] = SafeEditorCallHandler(this, action, param, call)
        call.performCall()
    }

    override fun onStart() {
        super.onStart()
        stopped = false
        inBackground = false
    }

    override fun onStop() {
        stopped = true
        inBackground = true
        super.onStop()
    }

    // History: a version of the page kept on the device (prefsKeyLatestVersionStoredForId_<page>)

    /** Asks the page for its history version and offers or loads a newer version stored on the device. */
    fun compareStoredHistoryVersionWithCurrent() = DesignEditorActivityCompareStoredHistoryVersionWithCurrent1(this)()

    /** Autosave stays off while the user decides about a stored version. */
    fun pauseEditorUpdates() {
        autosaveBlocked = true
    }

    /** Leaves the stored version of [page] aside and lets the editor go on (autosave again); hints stay only with [allowSnackbar]. */
    fun pauseEditor(page: Page, allowSnackbar: Boolean) {
        ignoredPageIds.add(page.id)
        autosaveBlocked = false
        if (!allowSnackbar) snackbarRef?.get()?.dismiss()
    }

    /** Loads the version of [page] stored on the device into the editor ([restore]: it replaces the page's design). */
    fun loadPageVersion(page: Page, restore: Boolean) {
        val svg = runCatching { page.file.readText() }.getOrNull() ?: return
        restorePageVersion(page, svg, restore)
    }

    fun restorePageVersion(page: Page, svg: String, restore: Boolean = true) {
        ignoredPageIds.add(page.id)
        autosaveBlocked = false
        webView?.callEditorWithJson("load_version", JSONObject().put("page_id", page.id).put("svg", svg).put("restore", restore).toString())
        onDesignEdited()
    }

    // Page info

    /** Fetches the project again for the current page; [fromRefreshPageInfo]/[fromMoveToPage] name who asked. */
    fun fetchCurrentPage(fromRefreshPageInfo: Boolean, fromMoveToPage: Boolean) = loadProject(true) { found ->
        if (!found) DesignEditorActivityFetchCurrentPage1(this, fromRefreshPageInfo, fromMoveToPage)(Exception("No project $projectId"))
    }

    fun onPageFetchFailed(fromRefreshPageInfo: Boolean, fromMoveToPage: Boolean) {
        Logger.w("Page fetch failed (refresh: $fromRefreshPageInfo, move: $fromMoveToPage)")
        if (fromMoveToPage) webView?.callEditor("page", currentPage.toString())
        if (!fromRefreshPageInfo) showError()
    }

    // Links the page opens

    var leavingEditor = false

    fun openUrl(url: String) {
        if (!openUrl(this, url)) cancelNavigation()
    }

    fun cancelNavigation() {
        leavingEditor = false
        setBusy(false)
    }

    // Messages

    fun showError(t: Throwable) {
        Logger.w("Editor error: ${t.message}")
        showError()
    }

    fun showSnackbar(textRes: Int, duration: Int, color: Int?, actionRes: Int?): Snackbar? {
        val root = findViewById<View>(android.R.id.content) ?: return null
        return Snackbar.make(root, textRes, duration).apply {
            if (actionRes != null) setAction(actionRes) { dismiss() }
            if (color != null) setActionTextColor(color)
            show()
        }
    }

    /** A message over the editor; with [action] it offers [onAction]. */
    fun toast(text: CharSequence, color: Int? = null, action: String? = null, onAction: () -> Unit = {}): Snackbar? {
        val root = findViewById<View>(android.R.id.content) ?: return null
        return Snackbar.make(root, text, if (action != null) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT).apply {
            if (color != null) view.setBackgroundColor(color)
            if (action != null) setAction(action) { onAction() }
            show()
        }.also { snackbarRef = WeakReference(it) }
    }

    // Elements and their actions

    /** The element actions the panel lists (flip all ...), with their current values. */
    val elementActions = ArrayList<ElementAction>()
    val items: List<ElementAction> get() = elementActions

    /** The elements as the design had them when it was opened. */
    val initialElements = ArrayList<EditorElement>()

    fun notifyItemChanged(position: Int) {
        if (position >= 0) toggleElementPanel(selectedElements.isNotEmpty())
    }

    /** Asks the page for its elements of [type]; [callback] gets them. */
    fun requestElements(type: String, callback: (List<EditorElement>) -> Unit) {
        webView?.evaluateJavascript("AppBridge.editor.get('elements', '$type')") { result ->
            val list = runCatching { JSONArray(result?.trim('"')?.replace("\\\"", "\"")) }.getOrNull()
            callback(list?.toString().fromJson(object : TypeToken<List<EditorElement>>() {}) ?: emptyList())
        }
    }

    // Replacing images (pickers)

    val base64UploadIds = HashSet<String?>()
    val replacingElementIds = HashSet<String>()
    val pendingUploadIds = LinkedHashSet<String>()
    /** The share waiting on the licence pull-out (true: go on unlicensed). */
    var licenceShare: ((Boolean) -> Unit)? = null
    val uploads = HashMap<String, Media>()
    var selectionPending = false

    /** Shows a picked photo at once (as a small base64 image) while the original uploads. */
    fun updateImage(photo: Media, flow: MediaPickingFlow?, justLicensed: Boolean = false) {
        val uploadId = "base64_${System.nanoTime()}"
        photo.willReplaceSvgId?.let { replacingElementIds.add(it) }
        doAsync(task = UpdateRelevantImageWithPhotoTask(photo, uploadId, DesignEditorActivitySetImage(photo, flow, justLicensed, uploadId), flow))
    }

    fun registerMedia(media: Media, type: String) {
        media.contentType = media.contentType ?: type
        licenses[media.mediaKey] = EditorElement(media.mediaKey).also { it.copyLicenseDataFrom(media) }
    }

    fun uploadMedia(media: Media, flow: MediaPickingFlow) {
        val id = media.willReplaceSvgId ?: media.mediaKey
        pendingUploadIds.add(id)
        uploads[id] = media
        EditorUploader(this, listOf(media), EditorUploader.PhotoResizingLogic.Original, null, flow, id).start()
    }

    /** Whether uploads or thumbnails are still under way (the progress shows while they are). */
    fun updateUploadingState() {
        if (base64UploadIds.isEmpty() && pendingUploadIds.isEmpty()) hideProgress()
        refreshUploadStatus()
    }

    fun updateUploadProgress() {
        if (pendingUploadIds.isEmpty()) setBusy(false)
    }

    fun refreshUploadStatus() {
        findCachedViewById(R.id.tvSaveAlert)?.let { if (pendingUploadIds.isEmpty() && !saveDialogShown) it.visibility = View.GONE }
    }

    fun cancelUpload(id: String) {
        uploads.remove(id)
        replacingElementIds.remove(id)
    }

    /** Media in the user's plan: its licence is registered for the design. */
    fun applySubscriptionLicense(media: Media, flow: MediaPickingFlow?, save: Boolean) {
        registerMedia(media, "image")
        if (save) onDesignEdited()
    }

    /** Paid media: kept in [licenses] (and its element among the ones being replaced) until bought. */
    fun licensePaidMedia(media: Media, elementId: String, save: Boolean) {
        registerMedia(media, "image")
        licenses[media.mediaKey]?.paid = true
        if (save) onDesignEdited()
    }

    /** The dialog that asks whether to cancel the uploads [deletingIds] or wait for them. */
    inner class ShowCancelUploadDialog(val deletingIds: Collection<String>, val onCancel: () -> Unit) {
        val activity: DesignEditorActivity get() = this@DesignEditorActivity
        val cancelled = Ref.BooleanRef()

        fun show(): AlertDialog = AlertDialog.Builder(activity).setMessage(R.string.photos_are_still_uploading_cancel_or_wait_q)
            .setPositiveButton(R.string.cancel_uploads) { d, _ -> DesignEditorActivityShowCancelUploadDialogCancel(this)(d) }
            .setNegativeButton(R.string.wait) { d, _ -> DesignEditorActivityShowCancelUploadDialogNoOp(d) }.show()
    }

    // Saving to a file (the page renders the design; the notification shows progress)

    /** A design saved as a file of [type]. */
    data class SavedFile(val type: SavedFileType, val pages: List<Int>) {
        override fun toString(): String = "save_${type.ext}_${pages.joinToString("_")}"
    }

    enum class SavedFileType(val ext: String) { PDF("pdf"), JPG("jpg"), PNG("png") }

    val savedState: java.util.Queue<SavedFile> = java.util.LinkedList()
    var progressNotificationBuilder: NotificationCompat.Builder? = null

    /** The format the pages picker's choice is saved as. */
    var pagesToSaveAs = SavedFileType.PDF

    /** Asks which pages to save as [type] (ProjectPagesPicker, the current page ticked); cmdPagesSelected saves them. */
    fun pickPagesToSave(type: SavedFileType) {
        val design = project ?: return
        pagesToSaveAs = type
        com.dorderio.app.widget.ProjectPagesPicker().apply {
            arguments = android.os.Bundle().apply {
                putString("argProject", com.dorderio.core.util.jsonString(design))
                putString("argCallerId", "saveToFile")
                putInt("index", (currentPage - 1).coerceIn(0, (design.pages.size - 1).coerceAtLeast(0)))
            }
        }.show(supportFragmentManager, "pagesPicker")
    }

    fun saveToFile(type: SavedFileType, pages: List<Int>) {
        val file = SavedFile(type, pages)
        savedState.add(file)
        if (savedState.size == 1) startDownload(file)
    }

    fun startDownload(file: SavedFile) {
        ensureNotificationChannel("2.info", getString(R.string.system))
        progressNotificationBuilder = NotificationCompat.Builder(this, "2.info")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(project?.title)
            .setOngoing(true)
            .setProgress(100, 0, true)
        webView?.callEditorWithJson("save_to_file", JSONObject().put("format", file.type.ext).put("pages", JSONArray(file.pages)).toString())
    }

    private fun onSavedToFile() {
        savedState.poll()?.let { notificationManager.cancel(NotificationService.getNotificationId(it.toString())) }
        progressNotificationBuilder = null
        savedState.peek()?.let(::startDownload)
    }

    // Actions on the design as saved on the server (print ...)

    val isActive: Boolean get() = !isFinishing && !isDestroyed
    val projectIdArg: String? get() = intent.getStringExtra("argProjectId") ?: projectId

    internal var cleanProjectAction: DesignEditorActivityDoWithCleanProject1? = null

    /** Goes on with [action] once the saved design's flags are known from the server ([checked]). */
    fun continueWithAction(action: ActionOnSave, checked: Boolean) {
        if (action == ActionOnSave.PRINT && project?.isPrintable == false) return toast(getString(R.string.terrible_failure)).let {}
        // Printing chosen pages: the print-ready checks of those pages start in the editor (once); the proof step opens the order.
        if (action == ActionOnSave.PRINT) printPages?.let { pages ->
            printPages = null
            startPrintFlow(pages.toIntArray(), pages.mapNotNull { project?.pages?.getOrNull(it)?.id })
        }
        pendingFlow = runCatching { ExportFlow.valueOf(action.name) }.getOrNull()
    }

    // Showing the loaded editor (DesignEditorActivityEditorLoaded2)

    companion object {
        /** Pages (numbers) whose layout the editor changed since they were opened. */
        val pagesWithChangedLayout = HashSet<Int>()
    }

    /** A share asked for before the editor was ready. */
    var pendingShare: ExportFlow? = null
    var snackbar: WeakReference<Snackbar>?
        get() = snackbarRef
        set(value) { snackbarRef = value }

    /** The loading screen fades out on the first load (not on a reload). */
    val animateLoading: Boolean get() = !editorReloading
    var loadingProgress = 0
    var layersShown = false

    /** 0..100 is the loading progress of the editor page; other values are messages. */
    override fun showProgress(messageResId: Int) {
        if (messageResId in 0..100) loadingProgress = messageResId else super.showProgress(messageResId)
    }

    fun setupEditor() {
        editorLoading = false
        editorReloading = false
        refreshPrintControls()
        findCachedViewById(R.id.rlEditorTopBar)?.visibility = View.VISIBLE
    }

    fun onLayersShown() {
        layersShown = true
    }

    /** Shows the layer list in the panel and asks the page for its elements (they come back as cmdProcessShapes). */
    fun openLayers() {
        onLayersShown()
        showScreen(com.dorderio.app.fragments.editor.Layers(), R.id.flEditorPanel, null, true)
        refreshSelection(true)
    }

    /** The layer list, when it shows, lists [elements] again. */
    fun refreshLayers() {
        (supportFragmentManager.findFragmentById(R.id.flEditorPanel) as? com.dorderio.app.fragments.editor.Layers)?.setItems(ArrayList(elements))
    }

    /** The "new design" animation the editor plays once. */
    fun showAnimation() {
        webView?.callEditor("animate")
    }

    fun onEditorReady() {
        editorJustLoaded = true
    }

    /** Exports [pages] (0-based) as [format] and shares them (with [targetPackage] when given). */
    fun shareEditor(format: Format, pages: List<Int>, quality: String, targetPackage: String?, unlicensed: Boolean = false) {
        val project = project ?: return showError()
        // Paid media not licensed yet: the licence pull-out first (buy and share, or a watermarked draft).
        licenses.values.filter { it.paid }.takeIf { it.isNotEmpty() && !unlicensed }?.let { unpaid ->
            licenceShare = { shareEditor(format, pages, quality, targetPackage, it) }
            // A pull-out already in the panel stays the only one.
            if (supportFragmentManager.findFragmentById(R.id.flEditorPanel) is com.dorderio.app.fragments.editor.PullOutMediaLicensePayment) return
            return showFragment(com.dorderio.app.Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create().withArgs("argLicenseables" to jsonString(unpaid),
                "argExportFlow" to ExportFlow.SHARE.ordinal), R.id.flEditorPanel, null, true)
        }
        var intent = DownloadProjectService.createIntent(this, project, format, quality, false, pages.toIntArray())
        if (targetPackage != null) intent = DownloadProjectService.withTargetApp(intent, targetPackage, false)
        startServiceCompat(this, intent)
    }
}
