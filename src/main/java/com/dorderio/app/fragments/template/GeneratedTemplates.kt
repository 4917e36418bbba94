/*
 * Lists only those templates that have a file on disk, which a service generates and this code
 * downloads. fetchItems first makes sure brand kit fonts and contents are loaded and that the
 * fonts CSS file exists, then calls generateAndDownloadTemplates, whose result handler passes the
 * returned list to downloadTemplates. downloadTemplates saves each template's SVG, stores the list
 * in Cache.itemLists under baseDataKey, moves the cached page offset and updates the adapter. Each
 * row shows the local file in a WebView, and overridePreview draws that WebView into a PNG next to
 * the file. Whenever a step fails or a prerequisite is missing, the code falls back to reload().
 */
package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppFlags
import com.dorderio.app.Screen
import com.dorderio.app.fragments.Templates
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Item
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.cachedPage
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isMicroApp
import com.dorderio.app.utilities.microAppType
import com.dorderio.app.utilities.refreshSession
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userKey
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.Identifiable
import com.dorderio.core.base.deviceId
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.digest
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.log
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.onDispatcher
import com.dorderio.core.util.setUp
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.webViewLoadLock
import com.dorderio.core.util.withWebViewLock
import com.dorderio.menus.R
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody

class GeneratedTemplates : Templates() {

    override val screen = Screen.GENERATED_TEMPLATES

    override fun isSearchable() = false

    override val showBlankTemplate = false
    override val showBlankOrGridTemplates = false

    /** Only templates that we can definitely provide a preview for locally */
    override fun setItems(items: Collection<models.TemplateItem>?) {
        // A null collection stays null, and each remaining item is run through the generated
        // filter below.
        super.setItems(items?.generated)
    }

    /** Only templates that we can definitely provide a preview for locally */
    override fun addItems(items: Collection<models.TemplateItem>) = super.addItems(items.generated)

    override suspend fun overridePreview(v: View, position: Int, item: Item): Uri? {
        // Items that are not a RestrictedTemplate get no preview here.
        val template = item as? RestrictedTemplate ?: return null

        val webView = v.findViewById<WebView>(R.id.wvTemplate)

        // The WebView must already be laid out, since createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)

        try {
            val canvas = Canvas(bitmap)
            // The white fill keeps transparent areas of the page from staying transparent in the
            // PNG.
            canvas.drawColor(Color.WHITE)

            // This polls every 10 ms until no WebView load holds the lock, then draws while
            // holding the lock itself.
            while (webViewLoadLock.isLocked)
                delay(10)

            withWebViewLock {
                webView.draw(canvas)
            }

            val uri = onDispatcher(ioDispatcher) {
                // A template without a file yields a null Uri. Otherwise the PNG takes the file's
                // name, so generated_42.svg gets a generated_42.png beside it.
                template.file?.let { templateFile ->
                    val previewFile = File(templateFile.parentFile, "${templateFile.nameWithoutExtension}.png")
                    previewFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    Uri.fromFile(previewFile)
                }
            }

            return uri
        } finally {
            // The bitmap is recycled on every exit path, including an exception or a cancellation
            // thrown while waiting in delay.
            bitmap.recycle()
        }
    }

    inner class TemplateViewHolder(
        v: View,
        private val webView: WebView = v.findViewById(R.id.wvTemplate)
    ) : TemplateBaseViewHolder(webView, v) {
        init {
            webView.setUp()
        }

        override fun bindPreview(position: Int, item: Template, restrictedItem: RestrictedTemplate?, format: LayoutFormat?) {
            // The row is cleared first so a recycled holder does not keep showing its previous
            // template while the launch below runs.
            webView.loadUrl("about:blank")

            lifecycleScope.launchTask {
                // Rows whose template has no file stay blank.
                val file = restrictedItem?.file ?: return@launchTask
                webView.loadUrl(Uri.fromFile(file).toString())
            }
        }
    }

    private fun generateAndDownloadTemplates(refresh: Boolean) {
        if (refresh)
            // On refresh the old files are deleted, so the generated filter no longer lists those
            // templates.
            items.forEach { (it as? RestrictedTemplate)?.file?.delete() }

        val token = userToken()
        val hash = userHash()
        // The id is hash, device id and current milliseconds joined by dashes. It is sent
        // digested, or raw if digest returns null.
        val uniqueStringDirty = "$hash-${deviceId()}-${System.currentTimeMillis()}"
        val uniqueString = digest(uniqueStringDirty) ?: uniqueStringDirty
        val limit = 10
        val builder = FormBody.Builder()
            .add("token", token)
            .add("hash", hash)
            .add("unique_string", uniqueString)
            .add("library_url", "${AppFlags.baseUrl()}${BrandKitAssetType.CONTENT.apiPath(selector = BrandKitContext.library()).removeSuffix("/contents")}")
            .add("offset", (if (refresh) 0 else cachedPage(this).itemCount()).toString())
            .add("limit", limit.toString())

        if (isMicroApp()) builder.add("microapp_type", microAppType())
        // The format is sent only when one is selected.
        selectedFormat?.let { builder.add("format", it.name) }

        FirestarterK<Any?>(
            lifecycleActivity,
            "placeholder/fillskeleton/microapps",
            builder.build(),
            "https://placeholder-dev.example/",
            customResultHandler = { result ->
                withContext(mainDispatcher) {
                    // On success the generated templates are downloaded and listed. Any other status
                    // reloads.
                    if (result.status == 200) downloadTemplates((result.data as? org.json.JSONObject)?.optJSONArray("templates"), refresh) else reload()
                }
            }
        )
    }

    /**
     * Downloads the templates the service generated (each with its filled file's "url") beside the fonts
     * CSS, and lists those whose file came; they are cached under [baseDataKey] and the next request
     * starts after them.
     */
    private fun downloadTemplates(templates: org.json.JSONArray?, refresh: Boolean) = lifecycleScope.launch {
        // This runs on the IO dispatcher. An entry is dropped if its download returns a
        // non-success status or any step throws inside runCatching. Only templates whose bytes
        // were written get their file set.
        val made = onDispatcher(ioDispatcher) {
            (0 until (templates?.length() ?: 0)).mapNotNull { i ->
                val json = templates!!.getJSONObject(i)
                val template = com.dorderio.core.base.gson.fromJson(json.toString(), RestrictedTemplate::class.java)
                val file = File(RestrictedTemplate.fontsDir, "generated_${template.id}.svg")
                runCatching {
                    com.dorderio.app.utilities.baseClient.newCall(okhttp3.Request.Builder()
                        .url(com.dorderio.app.network.HostRouting.route(json.getString("url"))).build()).execute()
                        .use { if (it.isSuccessful) file.writeBytes(it.body!!.bytes()) else null }
                }.getOrNull()?.let { template.apply { this.file = file } }
            }
        }
        // A refresh replaces the cached list, and paging appends to it. When no list exists for
        // the key, the appended items are not cached.
        if (refresh) Cache.itemLists[baseDataKey] = made.toMutableList<com.dorderio.app.model.ListItem>() else Cache.itemLists[baseDataKey]?.addAll(made)
        // For example, offset 10 with 7 new templates becomes 17, while a refresh with 7 sets it
        // to 7.
        cachedPage(this@GeneratedTemplates).offset = (if (refresh) 0 else cachedPage(this@GeneratedTemplates).offset) + made.size
        if (refresh) setItems(made) else addItems(made)
        // The adapter is updated on the main thread before refreshing stops.
        stopRefreshing()
    }

    override fun getItemLayoutId(viewType: Int): Int {
        // View type 0 uses the SVG layout that holds the WebView.
        return if (viewType == 0) R.layout.item_svg_template else super.getItemLayoutId(viewType)
    }

    private val Collection<models.TemplateItem>.generated: List<models.TemplateItem>
        get() = filter { (it as? RestrictedTemplate)?.file?.exists() == true }

    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<models.TemplateItem> {
        return if (viewType == 0)
            TemplateViewHolder(v)
        else
            super.onCreateViewHolder(v, viewType)
    }

    override val baseDataKey: String
        get() {
            // The key joins the templates screen name, the user key, the format name (the selected
            // item's formatName, else the selected format's name) and, while searching, the query.
            // Each of these gets its own cache entry.
            return "${Identifiable.nameOf(Screen.TEMPLATES)}_${userKey()}_${(selectedItem?.formatName ?: selectedFormat?.name)}${if (isSearching) "_$searchQuery" else ""}"
        }

    /**
     * A network refresh is also forced while loading with content, or when the loaded fonts, brand
     * kit fonts or brand kit contents are empty.
     */
    override val doInitialRefreshFromNetwork: Boolean
        get() = super.doInitialRefreshFromNetwork
                || (isLoading && hasContent())
                || Fonts.loadedFonts().isEmpty()
                || brandKitFonts(BrandKitContext.current()).isNullOrEmpty()
                || brandKitContents(BrandKitContext.current()).isNullOrEmpty()

    override fun fetchItems(refresh: Boolean) {
        // A refresh that is already loading or not yet started reloads, and a refresh with a
        // cached key goes to the base class. All other cases fetch the brand kit first.
        if (refresh && (isLoading || !hasStarted))
            reload()
        else if (refresh && isCached(baseDataKey))
            super.fetchItems(refresh)
        else {
            lifecycleScope.launch(ioDispatcher) {
                val result = repository.fetchBrandKit(BrandKitContext.current(), activity, allowEmptyResults = true)
                // The second value of the pair decides whether the session is refreshed before
                // going on.
                if (!result.second) {
                    activity?.let { refreshSession(it) }
                }

                val fontsFile = RestrictedTemplate.fontsCssFile()

                // Generation needs loaded fonts and brand kit fonts, or the code reloads. It also
                // needs brand kit contents, or those are fetched first.
                if (Fonts.loadedFonts().isNotEmpty() && !brandKitFonts(BrandKitContext.current()).isNullOrEmpty()) {
                    if (!brandKitContents(BrandKitContext.current()).isNullOrEmpty()) {
                        if (fontsFile.exists())
                            withContext(mainDispatcher) {
                                generateAndDownloadTemplates(refresh)
                            }
                        else {
                            try {
                                // The fonts CSS is written once, through an 8 KiB UTF-8 buffer,
                                // and later calls find the file and skip this step.
                                BufferedWriter(OutputStreamWriter(fontsFile.outputStream(), Charsets.UTF_8), 8 * 1024).useSuspending { writer ->
                                    writer.write(Fonts.fontFacesCss())
                                }

                                withContext(mainDispatcher) {
                                    generateAndDownloadTemplates(refresh)
                                }
                            } catch (e: Throwable) {
                                // Cancellation is rethrown so it still stops the coroutine. Any
                                // other error is logged and leads to a reload.
                                if (e is CancellationException)
                                    throw e

                                log(6, e)

                                withContext(mainDispatcher) {
                                    reload()
                                }
                            }
                        }
                    } else {
                        // Once the contents are fetched, fetchItems is called again so the same
                        // checks run with the new contents. A failed status or still-empty
                        // contents reloads instead.
                        val result = repository.fetchAssets(BrandKitContext.current(), BrandKitAssetType.CONTENT, activity)

                        withContext(mainDispatcher) {
                            if (result.status == 200 && !brandKitContents(BrandKitContext.current()).isNullOrEmpty())
                                fetchItems(refresh)
                            else
                                reload()
                        }
                    }
                } else
                    withContext(mainDispatcher) {
                        reload()
                    }
            }
        }
    }

}
