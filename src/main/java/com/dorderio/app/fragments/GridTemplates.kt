/*
 * Loads grid layout templates from the "grid/fetch" endpoint, one page at a time, and shows each
 * grid's SVG in a WebView cell. loadItems first makes sure a placeholder PNG exists in the
 * svgCache folder. If it is missing, loadItems copies it from the assets on a background thread
 * and then calls itself again on the UI thread. After that it requests three photo counts per
 * page, numbers the grids, writes their SVG files, stores them in Cache.templatePageCacheMap under
 * the transition prefix and passes them to the list. previewUri turns a rendered cell into a PNG
 * file, and getViewById keeps found views in a map until the view is destroyed.
 */
package com.dorderio.app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.cacheDir
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.pagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.forEachObject
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.toast
import com.dorderio.core.base.onUiThread
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.runAsync
import com.dorderio.menus.R
import com.dorderio.core.util.isAlive
import extensions.setup
import androidx.core.net.toUri
import com.dorderio.core.util.Logger
import java.io.File
import model.GridItem
import models.TemplateItem
import com.dorderio.app.model.ListItem
import okhttp3.FormBody
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class GridTemplates : Templates() {
    override val screen = Screen.GRID_TEMPLATES

    override fun loadItems(refresh: Boolean) {
        val placeholderPng = File(cacheDir, "svgCache").apply { mkdirs() }.resolve("imageplaceholder_no_text.png")

        if (!placeholderPng.exists()) {
            runAsync {
                // Locking on the class object serializes the asset copy across every instance of
                // this screen, not just this one.
                synchronized(GridTemplates::class.java) {
                    // A check is required here because another operation may have filled the cache before the lock was
                    // established
                    File(cacheDir, "svgCache").apply { mkdirs() }.resolve("imageplaceholder_no_text.png").apply {
                        if (!exists())
                            // The asset is copied only while the fragment's activity can still be
                            // reached through weakRef.
                            weakRef.get()?.activity?.assets?.open("imageplaceholder_no_text.png")?.use { input ->
                                File(cacheDir, "svgCache").apply { mkdirs() }.resolve("imageplaceholder_no_text.png").apply {
                                    outputStream().use { os ->
                                        input.copyTo(os)
                                    }
                                }
                            }
                    }

                    // On this second call the file exists, so the else branch does the actual
                    // fetch.
                    uiThread { it.loadItems(refresh) }
                }
            }
        } else {
            val dataKey = transitionPrefix
            val paginationData = pagination
            // For a refresh the range starts at 1. Otherwise it continues after the last loaded
            // count, so loadedTo 3 gives a start of 4.
            val numOfPhotosStart = if (refresh) 1 else paginationData.loadedTo + 1
            // The end is inclusive, so each request covers three photo counts, for example 1–3 and
            // then 4–6.
            val to = numOfPhotosStart + 3 - 1

            Logger.log("fetching grids for num of images: $numOfPhotosStart - $to")

            // The same cell size is sent to the server and later used as the SVG viewBox.
            val rightCellSize = calcCellSize(null, null)

            val body = FormBody.Builder()
                .add("min_photos", numOfPhotosStart.toString())
                .add("max_photos", to.toString())
                .add("width", rightCellSize.width.toString())
                .add("height", rightCellSize.height.toString())
                .build()

            FirestarterK<JSONObject>(activity, "grid/fetch", body, trial = !isPremium()) {
                if (isAlive) {
                    val json = it.result
                    // A missing result or a status other than SUCCESS ends the callback before
                    // pagination is touched.
                    if (json == null || json.optString("STATUS") != "SUCCESS") return@FirestarterK

                    // loadedTo moves forward before the array is checked, so a page with no grids
                    // still uses up its photo range.
                    paginationData.loadedTo = to

                    val jaGrids = json.optJSONArray("MESSAGE")
                    if (jaGrids == null || jaGrids.length() <= 0) {
                        if (isEmpty()) showEmptyView()
                        toast(R.string.could_not_fetch_templates)
                        stopLoading()
                        return@FirestarterK
                    }

                    runAsync {
                        val arrangement = jaGrids.getJSONObject(0).getJSONObject("arrangement")
                        // Seeding with the first grid's photo count makes numbering start at 1 for
                        // the lowest count in the page.
                        var lastProcessedNumOfPhotos = GridItem(arrangement).photos.length()
                        var lastIndex = 1
                        val items = ArrayList<ListItem>()

                        jaGrids.forEachObject<JSONObject, Unit> { joGrid ->
                            val gridItem = GridItem(joGrid.getJSONObject("arrangement"))
                            // Grids are numbered from 1 again whenever the number of photos changes
                            if (gridItem.photos.length() == lastProcessedNumOfPhotos)
                                gridItem.index = lastIndex++
                            else {
                                // The count is raised by exactly one. For example, grids with 4
                                // photos get indexes 1, 2, 3, and the first 5-photo grid gets 1
                                // again. This assumes grids arrive ordered by photo count with no
                                // gaps.
                                lastProcessedNumOfPhotos++
                                lastIndex = 1
                                gridItem.index = lastIndex++
                            }

                            // format must be set by this point, or the non-null assertion throws
                            // on the background thread.
                            val key = format!!
                            val svgFile = gridItem.getFile(key, false)
                            // Each SVG file is written only once. Existing files are reused on
                            // later loads and refreshes.
                            if (!svgFile.exists()) {
                                // Case-sensitive replace that gives every rect in the defs a
                                // gainsboro fill.
                                val defs = joGrid.getString("defs").replace(
                                    "<rect id",
                                    "<rect fill=\"gainsboro\" id",
                                    false
                                )

                                // Matching the viewBox to the cell size lets the grid scale to
                                // fill the WebView at 100% width and height.
                                val svg = """<svg viewBox="0 0 ${rightCellSize.width} ${rightCellSize.height}" width="100%" height="100%" xmlns="http://www.w3.org/2000/svg"
                        xmlns:xlink="http://www.w3.org/1999/xlink">
                        <defs id="layout_defs">${defs}</defs>
                        <g class="main"><title>Main</title>${joGrid.getString("svg")}</g></svg>"""

                                svg.byteInputStream().use { input ->
                                    svgFile.outputStream().use { os ->
                                        input.copyTo(os)
                                    }
                                }
                            }

                            items += gridItem
                        }

                        // A refresh replaces the cached list and calls updateItems. Later pages
                        // are appended only if a cached list already exists for this key.
                        if (refresh) {
                            Cache.templatePageCacheMap[dataKey] = items
                            updateItems(dataKey)
                        } else
                            Cache.templatePageCacheMap[dataKey]?.addAll(items)

                        // The UI list is replaced on refresh and appended to otherwise, mirroring
                        // the cache update above.
                        uiThread { screen ->
                            if (refresh) {
                                screen.onItemsLoaded(items)
                            } else
                                screen.addItems(items)
                            screen.stopLoading()
                        }
                    }
                }
            }
        }
    }

    /**
     * Every flow except the two change-template flows counts as adding a page.
     */
    override val isAddingPage: Boolean
        get() = pickTemplateFlow != PickTemplateFlow.CHANGE_TEMPLATE && pickTemplateFlow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE

    override fun isPickingFromAll(): Boolean =
        false

    override val isCategorized: Boolean
        get() = false

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)
        startLoading(3)
    }

    /**
     * Paging stops once loadedTo reaches the maximum. With a maximum of 9, the pages 1–3, 4–6 and
     * 7–9 are loaded and then no more.
     */
    override fun hasMoreItems(): Boolean =
        pagination.loadedTo < Dorderio.maxPhotosPerGrid

    inner class GridViewHolder(view: View) : ViewHolder(view, true) {
        val webView: WebView = view.findViewById(R.id.wvTemplate)

        init {
            // The cell container is sized before the WebView is configured.
            view.findViewById<View>(R.id.flTemplate).applyRightCellSize()
            webView.setup()
        }

        override fun bind(position: Int, item: TemplateItem) {
            item as GridItem

            webView.transitionName = "${transitionPrefix}_$position"
            // A recycled holder would otherwise keep showing its previous grid until the new file
            // loads.
            webView.loadUrl("about:blank") // Reset the web view before the grid is loaded

            onUiThread {
                // The file key comes from formatForItem for this item, not from the screen-wide
                // format used when the file was written.
                val key = formatForItem(item)!!
                val svgFile = item.getFile(key, false)
                webView.loadUrl(svgFile.toUri().toString())
            }
        }
    }

    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<TemplateItem> {
        // View type 3 marks grid items. The same number is used in getItemViewType and
        // getItemLayoutId.
        return if (viewType == 3) GridViewHolder(v) else super.onCreateViewHolder(v, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is GridItem) 3 else super.getItemViewType(position)
    }

    override val screenType: ScreenType?
        get() = screen

    override fun previewUri(view: View, position: Int, item: ListItem): Uri? {
        return if (item is GridItem) {
            // The bitmap takes the WebView's current size, so the cell must already be laid out. A
            // zero width or height makes createBitmap throw.
            val bitmap = view.findViewById<WebView>(R.id.wvTemplate).run {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    val canvas = Canvas(it)
                    // Filling with white first keeps transparent SVG areas from staying
                    // transparent in the PNG.
                    canvas.drawColor(Color.WHITE)
                    draw(canvas)
                }
            }

            val key = formatForItem(item)!!

            // The screenshot file is overwritten on each call. The bitmap is recycled right after
            // compressing, and the file's Uri is returned.
            item.getFile(key, forScreenshot = true).apply {
                outputStream().use { os ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
                    bitmap.recycle()
                }
            }.toUri()
        } else {
            null
        }
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            3 -> R.layout.item_grid_template
            else -> super.getItemLayoutId(viewType)
        }
    }

    /**
     * The suffix keeps grid transition names and the cache key apart from those of the parent
     * screen.
     */
    override fun getTransitionPrefix(): String =
        "${super.getTransitionPrefix()}_grids"

    /**
     * Created on first lookup and maps view ids to the views found under the current root.
     */
    private var viewCache11: HashMap<Int, View?>? = null

    override fun clearViews() {
        viewCache11?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after the view is destroyed stops views from the old root being returned for
        // the next one.
        clearViews()
    }

    override fun getViewById(id: Int): View? {
        if (viewCache11 == null) {
            viewCache11 = HashMap()
        }
        var view = viewCache11!![id]
        // A cached null counts as a miss, so an id that is not found is searched for again on
        // every call.
        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache11!![id] = view
        }
        return view
    }

}
