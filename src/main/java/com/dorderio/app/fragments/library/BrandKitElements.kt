/*
 * Lists one kind of brand kit asset in a grid, loads it from the server per folder, per page or
 * per search query, and lets the user add, rename, move, remove, view, download and pick items.
 * requestItems leads to fetchItems, which builds the endpoint, sends the request and parses the
 * reply through parseItem into setItems or appendItems. setItems puts the ADD tiles in front of
 * the real items. folderStack and rootFolderId define folderId(), which feeds the endpoint,
 * dataKey() and the checks that drop stale replies. The update, add and remove extensions send
 * PATCH, POST or DELETE, then apply the same change to cachedElements() and broadcast
 * cmdBrandKitItemsUpdated. onEventMainThread reacts to bus events for folder navigation, drag
 * moves, search syncing and media uploads, and onCreate must run first because it sets
 * brandKitContext and canManage.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.activity.showDialogScreen
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.util.withArgs
import com.dorderio.app.model.Asset
import assets.BrandKitFolder
import assets.BrandKitPreviewItem
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.fragments.FolderDropAndScrollOnDragListener
import com.dorderio.app.fragments.FoldersViewHolder
import com.dorderio.app.fragments.ScrollOnDragListener
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.folderContents
import com.dorderio.app.model.paginationData
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isAccountVerified
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.mapJsonArray
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.promptAccountVerification
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.hasDenied
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.requestPermissionIfNeeded
import com.dorderio.core.util.showInputDialog
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toastResource
import com.dorderio.core.util.toastText
import com.dorderio.core.util.toggleFocusable
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar
import com.dorderio.core.util.createIntent
import kotlinx.android.synthetic.main.fragment_brand_kit_elements.*
import listeners.EditTextBackListener
import listeners.NameFocusListener
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.reportException as reportError
import com.dorderio.core.view.OptionsMenu
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOf as colorRes
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString as formatRes
import com.dorderio.core.base.setOnApplyWindowInsets as onApplyWindowInsets
import com.dorderio.core.base.set as putStringPref
import com.dorderio.core.base.getString as stringPref
import com.dorderio.core.base.resString as stringRes
import com.dorderio.core.util.SearchListener
import com.dorderio.core.util.hasView
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.args as requireArgs
import com.dorderio.core.util.setScreenTitle
import com.dorderio.core.util.tint as setTint
import com.dorderio.core.util.toolbarActivity
import com.dorderio.app.utilities.Analytics
import config.AppStrings
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import java.net.URLEncoder
import java.util.Stack
import kotlin.math.max

/**
 * Subclasses supply the asset type, JSON parsing, copying, the cached list and the add flow. This
 * class holds the shared navigation, fetching, editing and event handling.
 */
abstract class BrandKitElements<T : Asset> : RecyclerFragment<T>(), SearchListener {

    companion object {
        /**
         * Lives in the companion, so one value is shared by every instance of every subclass. It
         * is read only in cmdMediaSelected, where it is copied onto each media before that media
         * is uploaded or forwarded.
         */
        var willReplaceSvgId: String? = null
    }

    /**
     * Folder shown when folderStack is empty. A value of 0 or less counts as the top level in
     * folderId() checks, and a non-empty search submit resets it to 0.
     */
    var rootFolderId = 0L
    /**
     * Set once in onCreate from the context and permissions. It gates name editing, removal,
     * dragging, the ADD tiles and the header add button.
     */
    var canManage = false
    /**
     * Created in onCreateView only for lists that allow dropping into folders. The insets callback
     * keeps its bottomInset current.
     */
    var scrollOnDragListener: ScrollOnDragListener? = null
    /**
     * Taken from argAddFlow in onCreate. The first setItems clears it and opens the picker, so the
     * picker opens once and only after a list has arrived.
     */
    var addFlowPending = false
    /**
     * Item whose download waits for the storage permission prompt. onRequestPermissionsResult
     * retries it after a grant or drops it after a denial.
     */
    var pendingDownloadItem: Asset? = null
    /**
     * Restored from the arguments or saved state, else from the last query stored for this screen.
     * When it is non-empty and this is not a BrandKit, fetches become server searches and the
     * cache is bypassed.
     */
    override var searchQuery: String = ""
    /**
     * Picking flows whose bus events (progress, selection, upload, cancel) this list handles, but
     * only when the event's data equals brandKitContext.
     */
    open val flows: List<MediaPickingFlow> = emptyList()
    /**
     * Flows whose upload events count only while showsPlaceholderUploads() is true and the event's
     * data equals placeholderContext.
     */
    open val placeholderFlows: List<MediaPickingFlow> = emptyList()
    /**
     * Path of opened folders, innermost on top. Folder selection events push, back presses pop,
     * and a non-empty search clears it.
     */
    val folderStack = Stack<BrandKitFolder>()
    /**
     * Replaced in onCreate by the context whose ordinal is passed in argBrandKitContext.
     */
    var brandKitContext = BrandKitContext.defaultContext()
    /**
     * Chosen in onCreate as the company or user placeholder context to match brandKitContext.
     */
    var placeholderContext = BrandKitContext.defaultPlaceholderContext()

    /**
     * Decides the API path, the test key for the list, the view types allowed for dragging and
     * which broadcasts concern this list.
     */
    abstract val assetType: BrandKitAssetType

    /**
     * Returns true only when the account is verified (or nobody is signed in) and brand kit access
     * exists. Without access it shows a toast and the upgrade screen, labelled for example "Use
     * Logos" when use is true and the title is Logos. A signed-in but unverified account gets the
     * verification prompt instead.
     */
    fun checkOrPromptUpgrade(use: Boolean = false, target: String = screenTitle() ?: "Brand Kit Elements"): Boolean {
        if (isAccountVerified() || !isSignedIn()) {
            return if (hasBrandKitAccess())
                true
            else {
                toastResource(this@BrandKitElements, R.string.upgrade_now_to_unlock_brand_kit)
                openUpgradeScreen(lifecycleActivity, "${if (use) "Use" else "Add"} $target")
                false
            }
        } else {
            promptAccountVerification(this@BrandKitElements)
            return false
        }
    }

    /**
     * Default click selects the item with no picking flow, and subclasses may override it.
     */
    open fun onElementClick(item: T) {
        selectElement(item, null)
    }

    /**
     * Loads on creation only while no cached list exists and content is shown, and either the base
     * class asks for it or brand kit access exists.
     */
    override fun shouldRefreshOnCreate() = (super.shouldRefreshOnCreate() || hasBrandKitAccess()) && !isContentHidden() && cachedElements() == null

    /**
     * Puts addItemCount() ADD tiles (0, 1 or 2) in front of the fetched items. For example, one
     * tile and three items give four rows with ADD first. Because the result is built with
     * setOf(...) + items, it is an ordered set, so items that are equal by equals appear only
     * once.
     */
    override fun setItems(items: Collection<T>?) {
        var items = items

        when (addItemCount()) {
            0 -> Unit
            1 -> {
                items = setOf(createItem("ADD")) + (items ?: emptySet())
            }
            else -> {
                items = setOf(createItem("ADD"), createItem("ADD_EXTRA")) + (items ?: emptySet())
            }
        }

        super.setItems(items)

        // Refreshes the folder header on every new list so it matches the current folder and
        // query.
        showFolders()

        // The argument is removed as well, so a recreated fragment does not reopen the picker.
        if (addFlowPending) {
            addFlowPending = false
            arguments?.remove("argAddFlow")
            pickNewElement()
        }
    }

    /**
     * A hidden list never asks for a refresh, whatever the base class says.
     */
    override fun needsRefresh(dataKey: String) = super.needsRefresh(dataKey) && !isContentHidden()

    /**
     * The upgrade check runs with use = true, so a refusal is labelled "Use ...". The editor
     * context closes the toolbar activity and the management context opens the image viewer. The
     * selection is then broadcast with the context as extraData and the flow passed in.
     */
    fun selectElement(item: T, flow: MediaPickingFlow?) {
        if (checkOrPromptUpgrade(true)) {
            if (brandKitContext.isForEditor()) {
                toolbarActivity(this@BrandKitElements)?.close(true)
            } else if (brandKitContext.isManagement()) {
                item.view()
            }

            Event(
                    "cmdBrandKitElementSelected",
                    data = item,
                    extraData = brandKitContext,
                    flow = flow
            ).send(0L)

            // Outside management, a picker or container activity is finished once an item is
            // chosen.
            if (!brandKitContext.isManagement() && (lifecycleActivity is PhotoPickerActivity || lifecycleActivity is ContainerActivity))
                lifecycleActivity?.finish()
        }
    }

    /**
     * Indexed assignment always updates the cache as well.
     */
    override operator fun set(index: Int, item: T): T = setItem(index, item, true)

    /**
     * Replaces the row and redraws its adapter position, which is shifted by the header. The
     * cached copy is found by id. If that id is missing, indexOfFirst returns -1, the assignment
     * throws, and the error is only logged, so the cache stays as it was.
     */
    fun setItem(index: Int, item: T, updateCache: Boolean): T {
        val old = recyclerItems.set(index, item)
        notifyChanged(toAdapterPosition(index))

        if (updateCache)
            cachedElements()?.let { list ->
                try {
                    list[list.indexOfFirst { it.id == item.id }] = item
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }
            }

        // Broadcast even when updateCache is false, so other lists of the same asset type can
        // reload.
        Event("cmdBrandKitItemsUpdated", assetType).send(0L)

        return old
    }

    /**
     * Consumes back only when no child fragment is stacked and a folder is open. For example, with
     * the stack [A, B] one press shows A from the cache and then refetches it.
     */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0 && !folderStack.empty()) {
            folderStack.pop()
            reloadFromCache()
            refreshItems()
            return true
        }

        return super.onBackPressed()
    }

    /**
     * Hook for subclasses. remove() calls it for SECTION rows instead of sending a DELETE.
     */
    open fun onSectionRemoved(item: T) {
    }

    /**
     * The second line depends on connectivity: "try again soon" when online, "check your
     * connection" when offline. persistent passes -2 and an OK action label, otherwise 0 and no
     * action.
     */
    fun showLoadError(persistent: Boolean = false): Snackbar {
        return showSnackbar(
                "${stringRes(R.string.could_not_access_your_brand_kit)}\n${stringRes(if (isOnline(lifecycleActivity)) R.string.please_try_again_soon else R.string.please_check_your_connection)}",
                if (persistent) -2 else 0,
                colorRes(this, R.color.error),
                if (persistent) stringRes(android.R.string.ok) else null
        )
    }

    /**
     * Builds the per-item popup, removes the entries that do not apply, and registers each kept
     * entry with its test key. It anchors bottom-end for non-section items in management, else
     * end.
     */
    open fun showOptions(v: View, index: Int) {
        val item = items[index]

        lifecycleActivity?.let { activity ->
            OptionsMenu(
                    activity,
                    v,
                    if (item.type != "SECTION" && brandKitContext.isManagement()) Gravity.BOTTOM or Gravity.END else Gravity.END
            ).apply {
                setTitles(
                        R.id.remove_background to R.string.remove_image_background,
                        R.id.download to R.string.download,
                        R.id.edit_name to (if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name),
                        R.id.delete to R.string.remove
                )

                inflate(R.menu.brand_kit_element)

                // Remove background only when the subclass allows it, View only with a thumbnail,
                // Download only with a download URL, and rename or delete only when canManage.
                if (canRemoveBackground(item))
                    brandKit.button.removeBackground.set(menu.findItem(R.id.remove_background))
                else
                    menu.removeItem(R.id.remove_background)

                if (item.thumbnailUrl().isEmpty())
                    menu.removeItem(R.id.view)
                else
                    brandKit.button.view.set(menu.findItem(R.id.view))

                if (item.downloadUrl() == null)
                    menu.removeItem(R.id.download)
                else
                    brandKit.button.download.set(menu.findItem(R.id.download))

                if (canManage) {
                    brandKit.button.editName.set(menu.findItem(R.id.edit_name))
                    brandKit.button.remove.set(menu.findItem(R.id.delete))
                } else {
                    menu.removeItem(R.id.edit_name)
                    menu.removeItem(R.id.delete)
                }

                // Every click is reported as handled, including ids without a branch.
                setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.remove_background -> removeBackground(item)
                        R.id.view -> item.view()
                        R.id.download -> item.download()
                        R.id.edit_name -> item.editName(index)
                        R.id.delete -> item.remove()
                    }
                    true
                }

                show()
            }
        }
    }

    /**
     * Order matters. The query is restored before the stored-preference fallback. The context is
     * read before canManage, which depends on it. canManage is false in placeholder contexts, and
     * in the company context it is false without the assets_manage permission.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoreSearchQuery(arguments, savedInstanceState)

        if (searchQuery.isEmpty())
            // The preference key includes the screen name, so each screen remembers its own last
            // query.
            searchQuery = stringPref(userPrefs(), "prefsKeyLastSearchFor_${screen!!.name}")

        if (arguments?.containsKey("argBrandKitContext") == true) {
            brandKitContext = BrandKitContext.values()[requireArgs(this).getInt("argBrandKitContext")]
            placeholderContext = if (brandKitContext.isCompany()) BrandKitContext.COMPANY_PLACEHOLDERS else BrandKitContext.USER_PLACEHOLDERS
        }

        canManage = (!brandKitContext.isCompany() || hasPermission("assets_manage")) && !brandKitContext.isPlaceholders()

        addFlowPending = arguments?.getBoolean("argAddFlow") == true
    }

    /**
     * Applies the change to a copy, not to the item, and PATCHes that copy. Only a non-null result
     * swaps the copy into the row with the same id. On failure the old row stays and a persistent
     * error shows. The holder's focus is turned off for the request and turned back on in both
     * outcomes.
     */
    fun T.update(vh: ElementViewHolder? = null, with: (T) -> Unit) {
        val clone = copyItem(this)
        with.invoke(clone)
        vh?.setFocusEnabled(false)
        showProgress()

        Analytics.logEvent("Update library $type")

        FirestarterK<Any>(
                lifecycleActivity,
                "${apiPath()}/$id",
                toRequestBody(clone.toJson()),
                brandKitContext.api(),
                method = MethodType.PATCH
        ) { response ->
            if (response.result != null)
                replaceMatching(clone) { it.id == this@update.id }
            else
                showLoadError(true)

            vh?.setFocusEnabled(true)

            hideProgress()
        }
    }

    /**
     * Pages only when usesPagination() allows it, meaning at the top level with subclass support.
     */
    override fun requestItems(refresh: Boolean) = fetchItems(refresh, usesPagination())

    /**
     * Broadcasts the open folder's name (null at the top level), the context ordinal, the query,
     * the asset type, the refresh flag and folderId().
     */
    fun showFolders(refresh: Boolean = false) {
        val folderName = if (folderStack.empty()) null else folderStack.peek().name

        Event(
                "cmdShowBrandKitFolders",
                folderName,
                brandKitContext.ordinal,
                searchQuery,
                assetType,
                flag = refresh,
                longValue = folderId()
        ).send(0L)
    }

    /**
     * Sets up test keys, padding, folder drag-and-drop and inset handling once the list view
     * exists.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Asset types without a test key leave the list untagged.
        val key: TestKey? = when (assetType) {
            BrandKitAssetType.COLOR -> brandKit.colorList
            BrandKitAssetType.PALETTE, BrandKitAssetType.FONT, BrandKitAssetType.FOLDER, BrandKitAssetType.CONTENT, BrandKitAssetType.VIDEO -> null
            BrandKitAssetType.IMAGE -> brandKit.imageList
            BrandKitAssetType.LOGO -> brandKit.logoList
            BrandKitAssetType.ICON -> brandKit.elementList
            BrandKitAssetType.TEXT -> brandKit.textList
        }
        key?.set(recyclerView())

        // Adds 4dp on every side. A top-level list inside a DrawerActivity also gets the bottom
        // navigation height added to its bottom padding.
        val padding = dp(4)
        recyclerView().setPadding(padding, padding, padding, padding)
        if (lifecycleActivity is DrawerActivity && parentFragment !is BrandKitElements<*>) {
            val rv = recyclerView()
            setPaddingBottom(rv, dimenPx(R.dimen.bottom_navigation_height) + rv.paddingBottom)
        }

        // Drops into folders are enabled only for managed lists in the management context, and
        // never for colors, fonts or folders.
        if (assetType != BrandKitAssetType.COLOR && assetType != BrandKitAssetType.FONT && assetType != BrandKitAssetType.FOLDER
                && canManage && brandKitContext.isManagement()) {
            scrollOnDragListener = FolderDropAndScrollOnDragListener(this)
            recyclerView().setOnDragListener(scrollOnDragListener)
        }

        // The base padding is read before insets arrive, so each insets pass sets the base plus
        // the inset instead of adding up. For example, a 4dp base plus a 48px inset stays at 4dp +
        // 48px on repeated calls.
        val topPadding = recyclerView().paddingTop
        val bottomPadding = recyclerView().paddingBottom
        onApplyWindowInsets(recyclerView()) { insets ->
            if (brandKitContext == BrandKitContext.SETUP)
                setPaddingTop(this, insets.systemWindowInsetTop + topPadding)
            if (parentFragment !is BrandKitElements<*>)
                setPaddingBottom(this, insets.systemWindowInsetBottom + bottomPadding)

            scrollOnDragListener?.bottomInset = insets.systemWindowInsetBottom
        }
    }

    /**
     * Images use their own URL. Preview items use the thumbnail when mediaType is 2, else their
     * URL. Anything else, or a missing URL or size, reports an exception instead of opening the
     * viewer.
     */
    fun Asset.view() {
        val (url, size) = when (this) {
            is BrandKitImage -> Pair<String?, Size?>(url, size)
            is BrandKitPreviewItem -> Pair<String?, Size?>(if (mediaType == 2) thumbnailUrl() else url, size)
            else -> Pair<String?, Size?>(null, null)
        }

        if (url != null && size != null) {
            toolbarActivity(this@BrandKitElements)?.let { activity ->
                val fragment = DialogScreen.IMAGE_VIEWER.create()
                // The viewer gets the full URL, the thumbnail as preview, and the size as JSON so
                // it can reserve space before the image loads.
                withArgs(
                        fragment,
                        "argUrlString" to url,
                        "argPreviewUrl" to thumbnailUrl(),
                        "argPreviewBlankSize" to toJsonString(size)
                )
                activity.showDialogScreen(fragment)
            }
        } else {
            reportError(Exception("Clicked view for $type"))
        }
    }

    /**
     * Without a download URL nothing happens. When the permission check returns false, the item is
     * kept so the result callback for request code 5002 can retry it.
     */
    fun Asset.download() {
        val url = downloadUrl()

        if (url != null && requestPermissionIfNeeded(this@BrandKitElements, 5002, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            lifecycleActivity?.let { activity ->
                Analytics.logEvent("Download library $type")

                startServiceCompat(
                        activity,
                        createIntent(activity, DownloadAndOpenFileService::class.java, "argUrlString" to url)
                )
            }
        } else if (url != null) {
            pendingDownloadItem = this
        }
    }

    /**
     * Section rows span the whole grid row, and all other rows take one cell.
     */
    override fun spansFullWidth(item: T) = item.type == "SECTION"

    /**
     * Rename first tries inline editing in the row's holder, and only falls back to an input
     * dialog when no holder is bound or its edit() returns false.
     */
    fun T.editName(index: Int) {
        if (hasView(this@BrandKitElements)) {
            // The adapter position adds the leading rows (the header): index 3 gives position 4.
            // If there is no holder, or inline editing fails, a dialog is used.
            val holder = recyclerView().findViewHolderForAdapterPosition(
                    index.toAdapterPosition
            ) as? BrandKitElements<T>.NamedElementViewHolder

            if (holder == null || !holder.edit())
                showInputDialog(
                        this@BrandKitElements,
                        R.string.preset_name,
                        if (!name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
                        text = name
                ) { newName ->
                    if (newName != name) {
                        // Clearing a name that was already empty sends nothing.
                        if (newName.isEmpty() && name.isNullOrEmpty())
                            return@showInputDialog null

                        // Sections are renamed through the subclass hook with progress shown, and
                        // other items go through update, which PATCHes a copy.
                        if (type == "SECTION") {
                            holder?.setFocusEnabled(false)
                            showProgress()
                            renameSection(this, holder, newName)
                        } else {
                            update {
                                it.name = newName
                            }
                        }
                    }

                    null
                }
        }
    }

    /**
     * Columns are screenSize().x divided by 160 on large screens or by 120 otherwise, with at
     * least 2. For example, 1080 / 120 gives 9, and 200 / 120 gives 1, which is raised to 2.
     */
    override fun spanCount(): Int = max(2, screenSize().x / if (isLargeScreen) 160 else 120)

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)

        // Broadcasts the current query when the list becomes visible with search enabled, except
        // under the BRAND_ASSETS parent screen.
        if (visible && searchEnabled() && searchMenuItem() != null && parentScreenFragment()?.screen != Screen.BRAND_ASSETS)
            Event("cmdNewSearchString", searchQuery).send(0L)
    }

    /**
     * Only the top level pages, because folder contents are fetched whole.
     */
    override fun usesPagination() = paginationSupported() && folderId() <= 0L

    /**
     * Search results in non-BrandKit lists never come from the cache, so the list starts empty
     * until the server replies.
     */
    override fun itemsFromCache(): List<T> = if (isContentHidden())
        emptyList()
    else if (searchEnabled() && this !is BrandKit && searchQuery.isNotEmpty())
        emptyList()
    else
        cachedElements() ?: emptyList()

    /**
     * Fetches from the server only with access and visible content, and otherwise shows the cache
     * and stops the progress indicator.
     */
    fun fetchItems(refresh: Boolean, usePagination: Boolean) {
        if (hasBrandKitAccess() && !isContentHidden()) {
            // The folder, query and key are captured now, so the reply can be compared against
            // whatever the list shows when it arrives.
            val pagination = paginationData(this)
            val dataKey = dataKey()
            val folderId = folderId()
            val query = searchQuery
            // Uses the same test as itemsFromCache and dataKey, so searches never read or write
            // the cache.
            val searching = searchEnabled() && this !is BrandKit && searchQuery.isNotEmpty()

            val limit = if (isLargeScreen) 50 else 30
            val offset = if (refresh) 0 else pagination.offset

            // Builds the endpoint. For folder 7 it is the folder path plus "/7/resources". At the
            // top level with paging on a small screen it is apiPath()?limit=30&first=30 for the
            // second page. A search for "red logo" then appends &q=red+logo, because URLEncoder
            // turns spaces into plus signs.
            var endpoint = if (folderId > 0L)
                BrandKitAssetType.FOLDER.path(brandKitContext.isCompany())
            else
                apiPath()

            if (folderId > 0L)
                endpoint = "$endpoint/$folderId/resources"
            else if (refresh)
                showFolders(true)

            if (usePagination)
                endpoint = "$endpoint?limit=$limit&first=$offset"
            if (searching)
                endpoint = "$endpoint${if (endpoint.contains('?')) '&' else '?'}q=${URLEncoder.encode(searchQuery, "utf-8")}"

            // The lambda and the response handler compare their captured folderId with folderId().
            // A reply for a folder the user has since left (or a search since changed) is then
            // dropped instead of overwriting the list being shown.
            if (usePagination || folderId > 0L || searching || refresh && recycler?.isRefreshing() == true || brandKitContext.shouldFetch(assetType, null) { fromCache ->
                        if (folderId == folderId()) {
                            if (fromCache) {
                                hideProgress()
                                markRefreshed(dataKey) // the cache holds a fresh fetch
                                reloadFromCache()
                            } else if (visibleToUser) {
                                showLoadError()
                                hideProgress()
                            }
                        }
                    }) {
                // A JSONArray is used directly. Any other non-null result is logged and treated as
                // a failure. A null result with status below 300 counts as an empty list, and
                // anything else counts as a failure.
                FirestarterK<Any>(lifecycleActivity, endpoint, null, brandKitContext.api()) { response ->
                    val result = response.result
                    val array: JSONArray? = if (result is JSONArray)
                        result
                    else if (result != null) {
                        logError(Exception("Weird result for $endpoint ${response.status}: $result"))
                        null
                    } else if (response.status < 300)
                        JSONArray()
                    else
                        null

                    // Whether the reply is for the folder and query the list still shows
                    val shown = folderId == folderId() && query == searchQuery

                    // The error text is handed over only while this list is hidden. A visible list
                    // shows its own snackbar below instead. Only a reply stored below (shown, not a search) makes the cache fresh.
                    brandKitContext.setFetchResult(
                            assetType,
                            array != null,
                            if (visibleToUser)
                                null
                            else
                                "${stringRes(R.string.could_not_access_your_brand_kit)}\n${stringRes(if (isOnline(lifecycleActivity)) R.string.please_try_again_soon else R.string.please_check_your_connection)}",
                            array != null && shown && !searching
                    )

                    // Replies for a folder or query that is no longer shown change nothing on
                    // screen.
                    if (shown) {
                        if (array != null) {
                            if (refresh)
                                // A refresh restarts paging before the new page is counted below.
                                pagination.offset = 0

                            // In a folder, parsed subfolders are collected into that folder's
                            // entry in folderContents. A refresh starts the entry over, and when
                            // no entry exists nothing is collected.
                            val folderCache = if (folderId > 0L) {
                                if (refresh)
                                    folderContents(brandKitContext)[folderId] = ArrayList()

                                folderContents(brandKitContext)[folderId]
                            } else null

                            val newItems = ArrayList<T>()
                            mapJsonArray(array, newItems) { json ->
                                parseItem(json)?.also { item ->
                                    if (item is BrandKitFolder)
                                        folderCache?.add(item)
                                }
                            }

                            // A page that ends with the first shown item with a positive id
                            // repeats content already listed, so it is discarded and paging stops.
                            run paging@{
                                if (!refresh && newItems.isNotEmpty()) {
                                    val lastId = newItems.last().id
                                    val firstShown = items.firstOrNull { it.id > 0L }

                                    // The new page ends with the first item already shown, so there is nothing more to load
                                    if (firstShown != null && lastId == firstShown.id) {
                                        newItems.clear()
                                        pagination.hasMore = false
                                        return@paging
                                    }
                                }

                                // The offset advances by the rows received, and more pages are
                                // expected only after a full page. For example, with a limit of
                                // 30, 30 rows give offset 30 and more to load, while 12 rows stop
                                // paging.
                                if (usePagination) {
                                    pagination.offset = pagination.offset + array.length()
                                    pagination.hasMore = array.length() == limit
                                } else if (usesPagination()) {
                                    pagination.hasMore = true
                                }
                            }

                            // A refresh replaces the list, which brings back the ADD tiles, and
                            // saves it to the cache unless it was a search. A later page is
                            // appended without touching the cache.
                            if (refresh) {
                                if (!searching) {
                                    saveToCache(newItems)
                                    markRefreshed(dataKey)
                                }

                                hideProgress()
                                setItems(newItems)
                            } else {
                                appendItems(newItems)
                                hideProgress()
                            }
                        } else if (visibleToUser) {
                            showLoadError()
                            hideProgress()
                        }
                    }
                }
            }
            return
        }

        reloadFromCache()
        hideProgress()
    }

    /**
     * Receives only refreshed, non-search results.
     */
    abstract fun saveToCache(items: List<T>)

    /**
     * View types: -2 is the folders header, -1 is the pagination row from the base class, and 1
     * and 2 are the ADD tiles. Types 0 and 3 from getItemViewType are not handled here and throw,
     * so a subclass that shows such rows must create their holders.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = when (viewType) {
        -2 -> BrandKitFoldersViewHolder(v)
        -1 -> super.createViewHolder(v, viewType)
        1, 2 -> AddViewHolder(v)
        else -> throw IllegalArgumentException()
    }

    /**
     * The innermost open folder's folderId, else rootFolderId.
     */
    fun folderId() = if (folderStack.empty()) rootFolderId else folderStack.peek().folderId

    /**
     * ADD_EXTRA gets its own type so a second tile can use another layout, and SECTION maps to 3
     * so it is told apart from ordinary items (0).
     */
    override fun getItemViewType(position: Int) = when (items[position].type) {
        "ADD" -> 1
        "ADD_EXTRA" -> 2
        "SECTION" -> 3
        else -> 0
    }

    /**
     * No message while content is hidden. Inside a folder the message says the folder is empty. A
     * manager with a loaded, unfiltered cache gets the "nothing created yet" message, and every
     * other case reads as no results.
     */
    override fun emptyMessage(): Int = if (isContentHidden())
        0
    else if (folderId() > 0L)
        R.string.this_folder_is_empty
    else if (canManage && !isContentHidden() && cachedElements() != null && (!searchEnabled() || searchQuery.isEmpty()))
        R.string.you_have_not_created_any_items_yet_library
    else
        R.string.no_results

    /**
     * The ADD tiles are not content, so a list with only those tiles counts as empty.
     */
    override fun isEmpty() = items.size <= addItemCount()

    fun apiPath() = assetType.path(brandKitContext.isCompany())

    /**
     * Placeholder uploads show only while picking (neither the management nor a placeholder
     * context) and with an empty query.
     */
    open fun showsPlaceholderUploads() = !brandKitContext.isManagement() && !brandKitContext.isPlaceholders() && searchEnabled() && searchQuery.isEmpty()

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // ADD tiles open the picker with their own type, and everything else is treated as an
        // element click.
        if (item.type == "ADD" || item.type == "ADD_EXTRA")
            pickNewElement(item.type)
        else
            onElementClick(item)
    }

    /**
     * The cache holds no ADD tiles, so its index is shifted back by addItemCount(). For example,
     * with one tile, list index 1 becomes cache index 0.
     */
    fun addItems(index: Int, items: Collection<T>, updateCache: Boolean) {
        super.insertItems(index, items)

        if (updateCache)
            cachedElements()?.addAll(index - addItemCount(), items)

        Event("cmdBrandKitItemsUpdated", assetType).send(0L)
    }

    /**
     * Shows one ADD tile only when the loaded cache is empty after a fetch, the user can manage,
     * content is visible and no search is active. Subclasses may return 2 to add the ADD_EXTRA
     * tile.
     */
    open fun addItemCount() = if (cachedElements()?.isEmpty() == true
            && hasFetched() && canManage && !isContentHidden()
            && (!searchEnabled() || searchQuery.isEmpty()))
        1
    else
        0

    override fun onSearchSubmit(query: String) = onQueryTextSubmit(query)

    /**
     * Handles bus events by command. Most branches first check that the event concerns this list's
     * asset type, context or flows, and that the view still exists.
     */
    open fun onEventMainThread(event: Event) {


        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                val v = view

                // A visible list already changed its own rows before broadcasting, so it reloads
                // only when forced by the flag or when it is not on screen, and only for its own
                // asset type.
                if (event.flag == true || v == null || !v.isShown) {
                    if (event.data == assetType) {
                        refreshItems()
                        showFolders()
                    }
                }
            }
            "cmdNewSearchString" -> {
                // Applies a query broadcast by another list when number is non-zero, this list is
                // visible and empty or on a different query, a search item exists, and the parent
                // screen is not BRAND_ASSETS.
                if (event.number != 0 && visibleToUser && (isEmpty() || searchQuery != event.text) && searchMenuItem() != null
                        && parentScreenFragment()?.screen != Screen.BRAND_ASSETS)
                    onQueryTextSubmit(event.text ?: "")
            }
            "cmdNotifyProUnlocked" -> resetItems()
            "cmdBrandKitElementSelected" -> {
                if (assetType == event.extraData) {
                    val activity = lifecycleActivity
                    if (activity != null && !activity.isFinishing && hasView(this)) {
                        val folder = event.data
                        // Opens a folder only when the event's number holds this list's context
                        // ordinal. It then shows that folder's cache at once and refetches it.
                        if (folder is BrandKitFolder && brandKitContext == BrandKitContext.values()[event.number]) {
                            folderStack.push(folder)
                            reloadFromCache()
                            refreshItems()
                        }
                    }
                }
            }
            "cmdUpdateParentIdOfElement" -> {
                // Handles an item dropped on a folder. Without a drop target in extraData, the
                // parent is the folder one level up. With the stack [A, B] that is A, and with [A]
                // it is null, which means the top level.
                @Suppress("UNCHECKED_CAST")
                val item = (event.data as? Asset) as T?
                if (item != null && items.contains(item) && hasView(this) && (!searchEnabled() || searchQuery.isEmpty())) {
                    Analytics.logEventWithParams("Drop library element", mapOf("item" to item.type))

                    val parent = event.extraData as? Asset ?: folderStack.getOrNull(folderStack.size - 2)

                    val holder = recyclerView().findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(item))) as? BrandKitElements<T>.ElementViewHolder

                    if (holder != null) {
                        // The top level is sent as parentId -1, because 0 is reserved for that
                        // case before the request.
                        val newParentId = (parent as? BrandKitFolder)?.folderId ?: 0L

                        // Drops onto anything other than a folder or the top level are ignored.
                        if (parent == null || parent is BrandKitFolder) {
                            val currentFolderId = folderId()
                            val moved = copyItem(item)
                            moved.parentId = if (newParentId > 0L) newParentId else -1L
                            holder.setFocusEnabled(false)
                            (parentFragment as? RecyclerFragment<*> ?: this).showProgress()

                            FirestarterK<Any>(
                                    lifecycleActivity,
                                    "${apiPath()}/${item.id}",
                                    toRequestBody(moved.toJson()),
                                    brandKitContext.api(),
                                    method = MethodType.PATCH
                            ) { response ->
                                if (response.result != null) {
                                    // Removes the row only if the user is still in the same folder
                                    // and the item really left it. A drop to the top level from
                                    // the top level (0 and 0) keeps it.
                                    if (currentFolderId == folderId() && newParentId != currentFolderId)
                                        removeItem(item, true)
                                } else {
                                    showLoadError(true)
                                }

                                holder.setFocusEnabled(true)
                                (parentFragment as? RecyclerFragment<*> ?: this@BrandKitElements).hideProgress()
                            }
                        }
                    }
                }
            }
            "cmdPhotoUploadProgressUpdate" -> {
                // Progress counts for this list's flows in its context, or for placeholder flows
                // in the placeholder context while those uploads are shown.
                if ((flows.contains(event.flow) && event.data == brandKitContext)
                        || (showsPlaceholderUploads() && placeholderFlows.contains(event.flow) && event.data == placeholderContext)) {
                    val activity = lifecycleActivity
                    if (activity != null && !activity.isFinishing && hasView(this)) {
                        val progress = event.number

                        flProgress?.visibility = View.VISIBLE
                        // Values of 0 or less only show the panel. At 100 the bar turns
                        // indeterminate after 10 ms, and at any other value it goes back to
                        // determinate.
                        if (progress > 0) {
                            if (progress == 100)
                                runDelayed(10L) { progressBarUpload?.isIndeterminate = true }
                            else if (progressBarUpload?.isIndeterminate == true)
                                progressBarUpload?.isIndeterminate = false

                            progressBarUpload?.progress = progress
                        }
                    }
                }
            }
            "cmdPhotoUploaded" -> {
                // Only this list's own flows finish here, and placeholder uploads do not.
                if (flows.contains(event.flow) && event.data == brandKitContext) {
                    val activity = lifecycleActivity
                    if (activity != null && !activity.isFinishing && hasView(this)) {
                        flProgress?.visibility = View.GONE

                        onMediaUploaded(event.media!!, event.flow!!)
                    }
                }
            }
            "cmdMediaSelected" -> {
                if ((flows.contains(event.flow) && event.data == brandKitContext)
                        || (showsPlaceholderUploads() && placeholderFlows.contains(event.flow) && event.data == placeholderContext)) {
                    val activity = lifecycleActivity
                    if (activity != null && !activity.isFinishing && hasView(this)) {
                        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event) // taken: a list starting later does not take it again
                        flProgress?.visibility = View.VISIBLE
                        progressBarUpload?.isIndeterminate = true

                        val media = event.media!!
                        media.willReplaceSvgId = willReplaceSvgId
                        // Uploadable media go to EditorUploader at original size. Other media are
                        // announced as already uploaded, with an .svg URL (of any case) marked as
                        // svg, so both paths end in cmdPhotoUploaded.
                        if (media.isUploadable) {
                            lifecycleActivity?.let {
                                EditorUploader(
                                        it,
                                        listOf(media),
                                        EditorUploader.PhotoResizingLogic.Original,
                                        null,
                                        event.flow!!,
                                        event.data as BrandKitContext
                                ).start()
                            }
                        } else {
                            val url = media.url
                            if (url != null && url.endsWith(".svg", true))
                                media.confirmedExtension = "svg"

                            Event("cmdPhotoUploaded", data = event.data, media = media, flow = event.flow).send(0L)
                        }
                    }
                }
            }
            "cmdPhotoUploadCancelled" -> {
                // A cancelled upload only hides the progress panel.
                if ((flows.contains(event.flow) && event.data == brandKitContext)
                        || (showsPlaceholderUploads() && placeholderFlows.contains(event.flow) && event.data == placeholderContext)) {
                    val activity = lifecycleActivity
                    if (activity != null && !activity.isFinishing && hasView(this)) {
                        flProgress?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /** A medium picked while this list was stopped (behind its picker) is taken now */
    override fun onStart() {
        super.onStart()
        // getStickyEvent returns the last sticky Event only, and the handler removes it once
        // taken.
        de.greenrobot.event.EventBus.getDefault().getStickyEvent(Event::class.java)?.takeIf { it.name == "cmdMediaSelected" }?.let { onEventMainThread(it) }
    }

    /**
     * Returning true lets the search view collapse.
     */
    override fun onMenuItemActionCollapse(item: MenuItem?) = true

    /**
     * Returning true lets the search view expand.
     */
    override fun onMenuItemActionExpand(item: MenuItem?) = true

    /**
     * Stores the query per screen. A non-empty query leaves all folders and searches from the top
     * level. BrandKit filters its cache, and other lists refetch. Returns false when search is
     * off.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (searchEnabled()) {
            searchQuery = query
            putStringPref(userPrefs(), "prefsKeyLastSearchFor_${screen!!.name}", searchQuery)

            if (query.isNotEmpty()) {
                folderStack.clear()
                rootFolderId = 0L
            }

            showFolders()

            if (this is BrandKit)
                reloadFromCache()
            else
                resetItems() // it asks the server again

            return true
        }

        return false
    }

    override fun onRefresh() {
        if (assetType != BrandKitAssetType.FOLDER)
            // Folder lists skip the broadcast, and every other list asks the folder header for its
            // context and type to refresh too.
            Event("cmdRefreshBrandKitFolders", number = brandKitContext.ordinal, data = assetType).send(0L)

        super.onRefresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5002 is the code used by download(). A denial shows a toast and forgets the item. A
        // grant retries it after 500 ms. If neither branch applies, the item stays pending.
        if (requestCode == 5002) {
            if (hasDenied(grantResults)) {
                toastText(this, formatRes(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppStrings.instance.appName()))
                pendingDownloadItem = null
            } else if (grantResults.isNotEmpty()) {
                runDelayed(500L) {
                    pendingDownloadItem?.download()
                    pendingDownloadItem = null
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Pairs with restoreSearchQuery in onCreate.
        saveSearchQuery(outState)
    }

    fun addItem(index: Int, item: T, updateCache: Boolean) {
        // A list whose ADD tiles are not shown (yet) takes the item at its end.
        add(index.coerceAtMost(items.size), item)

        if (updateCache)
            // The cache index drops the ADD tiles and is clamped to the cache bounds. For example,
            // index 0 with one tile gives -1, which becomes 0.
            cachedElements()?.let { it.add((index - addItemCount()).coerceIn(0, it.size), item) }

        Event("cmdBrandKitItemsUpdated", assetType).send(0L)
    }

    /**
     * New items go right after the ADD tiles, at the start of the real items.
     */
    open fun addNewItem(item: T) {
        addItem(addItemCount(), item, true)
    }

    /**
     * False by default, which hides Remove background in the options menu.
     */
    open fun canRemoveBackground(item: T) = false

    /**
     * Removal through the base API always updates the cache.
     */
    override fun remove(item: T): T = removeItem(item, true)

    /**
     * -2 uses the folders layout and -1 the pagination row. The base class result is discarded,
     * and other types throw unless a subclass handles them.
     */
    override fun itemLayout(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_folders
        -1 -> {
            super.itemLayout(viewType)
            R.layout.progress_pagination
        }
        else -> throw IllegalArgumentException()
    }

    /**
     * Batch inserts through the base API update the cache too.
     */
    override fun insertItems(index: Int, items: Collection<T>) = addItems(index, items, true)

    /**
     * Unlike update, changes the item itself before the POST. The order is the last cached order +
     * 1 (5 becomes 6, and 1 for an empty cache), or it is marked unknown when no cache exists. The
     * parent is the current folder. The server's copy, marked new and passed through modifyResult,
     * is what gets inserted.
     */
    fun T.add(list: List<T>? = cachedElements(), modifyResult: ((T) -> Unit)? = null, with: (T) -> Unit) {
        if (list != null)
            order = (list.lastOrNull()?.order ?: 0) + 1
        else
            orderUnknown = true
        parentId = folderId()

        with.invoke(this)

        showProgress()

        Analytics.logEvent("Add library $type")

        FirestarterK<JSONObject>(
                lifecycleActivity,
                apiPath(),
                toRequestBody(toJson()),
                brandKitContext.api()
        ) { response ->
            val result = response.result
            if (result != null) {
                val newItem = parseItem(result as JSONObject)!!
                newItem.isNew = true
                modifyResult?.invoke(newItem)

                addNewItem(newItem)

                // A list off screen confirms completion with a toast.
                if (!visibleToUser)
                    toastResource(this@BrandKitElements, R.string.finished)
            } else {
                showLoadError(true)
            }

            hideProgress()
        }
    }

    /**
     * Pull-to-refresh needs brand kit access.
     */
    override fun isRefreshEnabled() = super.isRefreshEnabled() && hasBrandKitAccess()

    /**
     * ADD tiles ignore long presses. A manager in management with no active search starts a drag
     * that carries the item as local state, using startDrag below API 24. Otherwise the options
     * open when the user can manage or the item has a thumbnail.
     */
    override fun onItemLongClick(v: View, position: Int) {
        val item = items[position]
        if (item.type == "ADD" || item.type == "ADD_EXTRA")
            return
        else if (canManage && brandKitContext.isManagement() && (!searchEnabled() || searchQuery.isEmpty())) {
            Analytics.logEventWithParams("Start library drag", mapOf("item" to item.type))
            try {
                val shadow = View.DragShadowBuilder(v)
                if (Build.VERSION.SDK_INT < 24)
                    @Suppress("DEPRECATION")
                    v.startDrag(null, shadow, item, 0)
                else
                    v.startDragAndDrop(null, shadow, item, 0)
                hapticFeedback(0)
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        } else if (canManage || item.thumbnailUrl().isNotEmpty())
            showOptions(v, position)
    }

    /**
     * Appends the owner and either the query (when searching) or the folder id. For example, a
     * base key K in the company context and folder 12 gives K_company_12, and a search for "red"
     * gives K_company_red.
     */
    override fun dataKey(): String {
        return "${super.dataKey()}_${if (brandKitContext.isCompany()) "company" else "user"}_${
            if (searchEnabled() && this !is BrandKit && searchQuery.isNotEmpty()) searchQuery else folderId().toString()
        }"
    }

    /**
     * Finds the row by its index in adapterItems() and the cached copy by id. A missing id makes
     * removeAt(-1) throw, and that error is only logged.
     */
    fun removeItem(item: T, updateCache: Boolean): T {
        val removed = remove(adapterItems().indexOf(item))

        if (updateCache)
            cachedElements()?.let { list ->
                try {
                    list.removeAt(list.indexOfFirst { it.id == item.id })
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }
            }

        Event("cmdBrandKitItemsUpdated", assetType).send(0L)

        return removed
    }

    /**
     * With no active search, no empty view is shown while the cache is unloaded-with-access or
     * holds items. In any other case one is shown unless content is hidden, and only when the base
     * class wants one.
     */
    override fun hasEmptyView(): Boolean {
        if (super.hasEmptyView()) {
            if (!searchEnabled() || searchQuery.isEmpty()) {
                val list = cachedElements()
                if ((list == null || list.isNotEmpty()) && (hasBrandKitAccess() || cachedElements() != null))
                    return false
            }

            if (!isContentHidden())
                return true
        }

        return false
    }

    /**
     * Sections go to onSectionRemoved without a request. Other items are deleted on the server and
     * removed locally only on 204.
     */
    fun T.remove() {
        showProgress()

        Analytics.logEvent("Remove library $type")

        if (type == "SECTION") {
            onSectionRemoved(this)
        } else {
            FirestarterK<JSONObject>(
                    lifecycleActivity,
                    "${apiPath()}/$id",
                    null,
                    brandKitContext.api(),
                    method = MethodType.DELETE,
                    expectNoContent = true
            ) { response ->
                when (response.status) {
                    204 -> {
                        this@BrandKitElements.remove(this)
                    }
                    // 400 is shown as a folder that still has content.
                    400 -> {
                        showSnackbarRes(
                                R.string.please_remove_all_folders_and_content_inside_before_removing_this_folder,
                                -2,
                                colorRes(this@BrandKitElements, R.color.error),
                                android.R.string.ok
                        )
                    }
                    // 412 and 428 are shown as a resource the brand kit is linked to.
                    412, 428 -> {
                        showSnackbarRes(
                                R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                                -2,
                                colorRes(this@BrandKitElements, R.color.error),
                                android.R.string.ok
                        )
                    }
                    // A 500 whose message mentions "placeholder" (any case) gets the linked
                    // message, and any other 500 gets the generic error.
                    500 -> {
                        val json = response.result
                        if (json != null) {
                            val message = json.optString("message")
                            if (message != null && message.contains("placeholder", true)) {
                                showSnackbarRes(
                                        R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                                        -2,
                                        colorRes(this@BrandKitElements, R.color.error),
                                        android.R.string.ok
                                )
                            } else {
                                showLoadError(true)
                            }
                        } else {
                            showLoadError(true)
                        }
                    }
                    else -> showLoadError(true)
                }

                hideProgress()
            }
        }
    }

    open fun removeBackground(item: T) {
    }

    override fun onSearchTextUpdated(text: String?) {
    }

    abstract fun copyItem(item: T): T

    abstract fun createItem(type: String): T

    open fun renameSection(item: T, holder: ElementViewHolder?, name: String) {
    }

    abstract fun parseItem(json: JSONObject): T?

    override fun animatesChanges() = false

    /**
     * The single header row is why adapter positions are one more than item indexes.
     */
    override fun headerCount() = 1

    /**
     * Progress appears only for requests that take longer than 200 ms.
     */
    override fun progressDelay() = 200L

    override fun screenLayout() = R.layout.fragment_brand_kit_elements

    open fun isContentHidden() = false

    override fun usesTabs() = false

    override fun searchEnabled() = true

    /**
     * Null means not loaded yet, which differs from an empty list: addItemCount, emptyMessage and
     * hasEmptyView all depend on that difference.
     */
    abstract fun cachedElements(): MutableList<T>?

    abstract fun pickNewElement(type: String = "ADD", assetType: BrandKitAssetType = this.assetType)

    /**
     * Called after a matching cmdPhotoUploaded with the media and its flow.
     */
    open fun onMediaUploaded(media: Media, flow: MediaPickingFlow) {
    }

    override fun submitTypeFor(item: Any?): Search.Submit {
        return Search.Submit.SUGGESTION
    }

    /**
     * The more button starts hidden and bind shows it when showsMoreButton() is true. canShowMore
     * is fixed when the holder is created, from canManage and sign-in.
     */
    abstract inner class ElementViewHolder(v: View) : ItemViewHolder(v, true) {
        val moreButton: ImageView? = v.findViewById<View>(R.id.bMore) as? ImageView
        val canShowMore: Boolean = canManage && isSignedIn()

        init {
            brandKit.cell.button.options.set(moreButton)
            if (moreButton != null)
                setClickListener(moreButton) {
                    // The index is read at click time, so recycled holders open the menu for the
                    // row they currently show.
                    itemIndex()?.let { index -> showOptions(moreButton, index.toInt()) }
                }
            moreButton?.visibility = View.GONE
        }

        override fun bind(position: Int, item: T) {
            moreButton?.visibility = if (showsMoreButton()) View.VISIBLE else View.GONE
        }

        open fun showsMoreButton() = canShowMore

        abstract fun setFocusEnabled(enabled: Boolean)
    }

    /**
     * Rows with an editable name. Leaving the field with a changed name commits it through update,
     * which PATCHes a copy.
     */
    abstract inner class NamedElementViewHolder(v: View, val multiline: Boolean) : ElementViewHolder(v) {
        val nameField: EditTextWithOnBack? = v.findViewById<View>(R.id.etName) as? EditTextWithOnBack

        init {
            brandKit.cell.textField.name.set(nameField)

            if (nameField != null) {
                if (canManage) {
                    val onNameChanged: (String) -> Unit = { newName ->
                        itemIndex()?.let { items.getOrNull(it.toInt()) }?.takeIf { it.name != newName }?.update(this@NamedElementViewHolder) {
                            it.name = newName
                        }
                    }
                    val allowLineBreaks = false

                    // Line breaks are stripped and the field loses focus, so Enter ends editing
                    // instead of adding a line.
                    onTextChanged(nameField) { text ->
                        if (!allowLineBreaks && text.contains('\n')) {
                            nameField.setText(text.toString().replace("\n", ""))
                            nameField.clearFocus()
                        }
                    }
                    nameField.setOnEditTextImeBackListener(EditTextBackListener(nameField))
                    nameField.onFocusChangeListener = NameFocusListener(
                            this@BrandKitElements,
                            this@NamedElementViewHolder,
                            nameField,
                            false,
                            onNameChanged
                    )
                } else {
                    // Non-managers see the name without a hint and cannot edit it.
                    nameField.hint = null
                    nameField.isEnabled = false
                }
            }
        }

        /**
         * The hint and editing follow showsMoreButton(), so only rows that show options can be
         * renamed.
         */
        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            if (showsMoreButton())
                nameField?.setHint(R.string.add_name)
            else
                nameField?.hint = null

            nameField?.isEnabled = showsMoreButton()
            nameField?.setText(item.name)
        }

        override fun setFocusEnabled(enabled: Boolean) {
            nameField?.let { toggleFocusable(it, enabled) }
        }

        /**
         * Focuses the field after 100 ms with the cursor at the end, and returns false without a
         * field so editName falls back to the dialog.
         */
        open fun edit(): Boolean {
            return if (nameField != null) {
                runDelayed(100L) {
                    nameField.requestFocus()
                    nameField.setSelection(nameField.text?.length ?: 0)
                }
                true
            } else false
        }
    }

    /**
     * ADD tiles show fixed content, so there is nothing to bind.
     */
    open inner class AddViewHolder(v: View) : ItemViewHolder(v, true) {
        override fun bind(position: Int, item: T) {
        }
    }

    /**
     * Section rows switch between a label and the name field. While editing, the options button
     * becomes a done button that commits the rename.
     */
    open inner class SectionViewHolder(v: View) : NamedElementViewHolder(v, false), FolderDragListener.DropTarget {
        /**
         * The JvmName keeps the property setter from clashing with the setEditing(Boolean)
         * function on the JVM.
         */
        @set:JvmName("setEditingValue") var editing = false
        val nameLabel: TextView = v.findViewById(R.id.tvName)
        val optionsButton: ImageView = v.findViewById(R.id.bMore)

        init {
            // Only folder lists keep row clicks on sections.
            if (assetType != BrandKitAssetType.FOLDER)
                v.setOnClickListener(null)

            setFullSpan(v, true)

            // The label mirrors the field while typing, so it is current when editing ends.
            nameField?.let { field ->
                onTextChanged(field) { text -> nameLabel.text = text }
            }

            setClickListener(optionsButton) {
                // While editing, a tap ends editing and sends the field text, or an empty string,
                // to renameSection.
                if (editing) {
                    setEditing(false)
                    itemIndex()?.let { items.getOrNull(it.toInt()) }?.let { section ->
                        renameSection(section, this, nameField?.text?.toString() ?: "")
                    }
                } else {
                    itemIndex()?.let { index -> showOptions(optionsButton, index.toInt()) }
                }
            }
            optionsButton.visibility = View.GONE
        }

        /**
         * Fixed when the holder is created. It repeats the sign-in check that canShowMore already
         * contains.
         */
        val showOptionsButton: Boolean = canShowMore && isSignedIn()

        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            nameLabel.text = item.name
            nameLabel.visibility = if (editing) View.GONE else View.VISIBLE
            nameField?.visibility = if (editing) View.VISIBLE else View.GONE

            setTint(optionsButton, if (editing) accentColor(this@BrandKitElements) else colorRes(this@BrandKitElements, R.color.iconInactive))
            setImage(optionsButton, if (editing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
            optionsButton.visibility = if (showOptionsButton) View.VISIBLE else View.GONE
        }

        override fun showsMoreButton() = showOptionsButton

        override fun edit(): Boolean {
            setEditing(true)
            return true
        }

        /**
         * Switches the test key, visibility, icon and tint between the editing and normal states.
         * Focus is cleared when leaving editing and requested when entering it.
         */
        fun setEditing(editing: Boolean) {
            this.editing = editing

            (if (editing) brandKit.cell.button.accept else brandKit.cell.button.options).set(optionsButton)

            if (!this.editing)
                nameField?.clearFocus()

            nameField?.visibility = if (this.editing) View.VISIBLE else View.GONE
            nameLabel.visibility = if (this.editing) View.GONE else View.VISIBLE

            if (this.editing)
                super.edit()

            setTint(optionsButton, if (this.editing) accentColor(this@BrandKitElements) else colorRes(this@BrandKitElements, R.color.iconInactive))
            setImage(optionsButton, if (this.editing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        /**
         * The drop target is the section item itself.
         */
        override val parent: Any?
            get() = itemIndex()?.let { items[it.toInt()] }

        override fun isFolder(): Boolean {
            return false
        }

        override fun hoverScale() = 1.2f

        override fun highlightView(): View? = null
    }

    /**
     * The add button is INVISIBLE rather than GONE, so the header keeps its layout until bind
     * shows the button to managers.
     */
    open inner class HeaderViewHolder(v: View, label: String?) : HeaderViewHolderBase(v) {
        val addButton: View = v.findViewById(R.id.bAdd)
        val labelView: TextView? = v.findViewById<View>(R.id.tvLabel) as? TextView

        init {
            if (label != null && labelView != null)
                labelView.text = label

            if (assetType == BrandKitAssetType.FONT)
                brandKit.fontList.button.add.set(addButton)

            addButton.setOnClickListener { pickNewElement() }
            addButton.visibility = View.INVISIBLE
        }

        override fun bind(position: Int) {
            addButton.visibility = if (canManage) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Opens the folders screen with the context ordinal, the asset type ordinal under "index", the
     * current folder id and the query. The title is the open folder's name, or none at the top
     * level.
     */
    inner class BrandKitFoldersViewHolder(v: View) : FoldersViewHolder<T>(this@BrandKitElements, v) {
        override val screen = Screen.BRAND_KIT_FOLDERS

        override fun setUpScreen(fragment: ScreenFragment): ScreenFragment {
            withArgs(
                    fragment,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "index" to assetType.ordinal,
                    "argFolderId" to folderId(),
                    "search_query" to searchQuery
            )

            setScreenTitle(fragment, if (folderStack.empty()) null else folderStack.peek().name)
            return fragment
        }
    }
}
