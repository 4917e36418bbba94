package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.saveFonts
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.HostRouting
import fonts.GoogleFont
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The fonts the app offers: the Google Fonts catalog (fetched from the Google APIs host, one
 * [GoogleFont] per family, filtered by [selectedLanguage]), the typefaces of font files (loaded
 * in the background and kept), and adding fonts to a brand kit (their files, as the kit's FONT
 * endpoint takes them).
 */
object Fonts {
    const val ALL = "ALL"

    private val catalog = CopyOnWriteArrayList<GoogleFont>()
    private val languagesOfFamily = ConcurrentHashMap<String, List<String>>()
    private val typefaces = ConcurrentHashMap<String, Typeface>()
    private val pending = ConcurrentHashMap<Context, MutableList<() -> Unit>>()
    private val addedToKit = ConcurrentHashMap<Pair<String, BrandKitContext>, Boolean>()
    private val worker = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val client by lazy { OkHttpClient.Builder().addInterceptor(HostRouting).build() }

    /** The language the catalog is filtered by ("ALL": none), kept between sessions */
    var selectedLanguage: String
        get() = usagePrefs.getString("prefsKeyFontLanguage", ALL) ?: ALL
        set(value) = usagePrefs.edit().putString("prefsKeyFontLanguage", value).apply()

    val availableFonts: List<GoogleFont> get() = catalog

    val loadedFonts: List<GoogleFont> get() = catalog

    fun loadedFonts(): List<GoogleFont> = catalog.toList()

    fun allFonts(): List<GoogleFont> = catalog.toList()

    /** The catalog's families with the file of each style */
    val fontFamilies: List<FontFamily> get() = catalog.map { FontFamily(it.family, it.files, isGoogle = true) }

    /** The languages (Google's subsets: "latin", "cyrillic" ...) a family supports */
    fun languagesOf(family: String): List<String> = languagesOfFamily[family] ?: emptyList()

    fun getLanguageName(code: String): String =
        if (code == ALL) "All" else code.split('-').joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(Locale.ROOT) } }

    /** Whether a family of the catalog is in the kit of [context] */
    fun isAddedToBrandKit(family: FontFamily, context: BrandKitContext) = addedToKit[family.name to context] == true

    fun setAddedToBrandKit(family: FontFamily, context: BrandKitContext, added: Boolean) {
        addedToKit[family.name to context] = added
    }

    /** The catalog, fetched once; [callback] gets whether it is there */
    fun loadFonts(context: Context?, callback: (Boolean) -> Unit) {
        if (catalog.isNotEmpty()) callback(true) else fetchFonts(context, callback)
    }

    /** Fetches the catalog (webfonts/v1/webfonts of the Google APIs host) */
    fun fetchFonts(context: Context?, callback: ((Boolean) -> Unit)?) {
        worker.execute {
            val ok = try {
                val request = Request.Builder().url(HostRouting.route("https://www.googleapis.com/webfonts/v1/webfonts?sort=popularity")).build()
                val text = client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
                val items = text?.let { JSONObject(it).optJSONArray("items") }
                if (items != null) {
                    val fonts = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { item ->
                        val files = item.optJSONObject("files") ?: JSONObject()
                        val family = item.optString("family")
                        languagesOfFamily[family] = item.optJSONArray("subsets").strings()
                        GoogleFont(family, files.keys().asSequence().associateWith { files.optString(it) })
                    }
                    // Two fetches at once (the worker has two threads) each replace the whole catalog, never add to the other's
                    synchronized(catalog) {
                        catalog.clear()
                        catalog.addAll(fonts)
                    }
                }
                items != null
            } catch (e: Exception) {
                false
            }
            main.post { callback?.invoke(ok) }
        }
    }

    /** Offers the catalog's languages; picking one filters the catalog (cmdFontLanguageSelected) */
    fun showLanguagePicker(activity: Activity, anchor: View?, x: Any?) {
        val languages = listOf(ALL) + catalog.flatMap { languagesOf(it.family) }.distinct().sorted()
        val view = anchor ?: activity.window.decorView
        PopupMenu(activity, view).apply {
            languages.forEachIndexed { i, code -> menu.add(0, i, i, getLanguageName(code)) }
            setOnMenuItemClickListener { item ->
                selectedLanguage = languages[item.itemId]
                Event("cmdFontLanguageSelected", selectedLanguage).post()
                true
            }
            show()
        }
    }

    /** The @font-face rules of the catalog, for pages that show its fonts */
    fun fontFacesCss(): String = catalog.joinToString("\n") { font ->
        font.files.entries.joinToString("\n") { (style, url) ->
            val weight = style.takeWhile { it.isDigit() }.ifEmpty { "400" }
            val italic = if (style.endsWith("italic")) "italic" else "normal"
            "@font-face { font-family: '${font.family}'; src: url('$url'); font-weight: $weight; font-style: $italic; }"
        }
    }

    /** The typeface of [family]'s style [style] (else its first file), given on the main thread */
    fun loadTypeface(context: Context, family: FontFamily, style: String, callback: (Typeface?) -> Unit) =
        loadTypeface(context, family.files[style] ?: family.files.values.firstOrNull(), callback)

    /** The typeface of a catalog family (its first style) or of one of its styles */
    fun loadTypeface(context: Context, font: GoogleFont, callback: (Typeface?) -> Unit) =
        loadTypeface(context, font.files[font.name] ?: font.files.values.firstOrNull(), callback)

    private fun loadTypeface(context: Context, url: String?, callback: (Typeface?) -> Unit) {
        if (url == null) return callback(null)
        typefaces[url]?.let { return callback(it) }
        val list = pending.getOrPut(context) { CopyOnWriteArrayList() }
        lateinit var deliver: () -> Unit
        var result: Typeface? = null
        deliver = { if (list.remove(deliver)) callback(result) }
        list += deliver
        val dir = File(context.cacheDir, "fonts").apply { mkdirs() }
        worker.execute {
            result = try {
                val file = File(dir, url.hashCode().toUInt().toString() + ".ttf")
                if (!file.exists()) {
                    val part = File.createTempFile("font", ".part", dir)
                    try {
                        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                            if (response.isSuccessful) response.body?.byteStream()?.use { input -> part.outputStream().use { input.copyTo(it) } }
                        }
                        if (part.length() > 0) part.renameTo(file)
                    } finally {
                        part.delete()
                    }
                }
                if (file.length() > 0) Typeface.createFromFile(file).also { typefaces[url] = it } else null
            } catch (e: Exception) {
                null
            }
            main.post(deliver)
        }
    }

    /** Typefaces still loading for [context] are no longer given to it */
    fun stopLoading(context: Context) {
        pending.remove(context)
    }

    fun clearListener(context: Context) = stopLoading(context)

    /**
     * Adds the font file [url] to the kit as [label] with the style names [styles] (comma
     * separated); [isDefault] marks an uploaded file. [callback] gets the kit's font, or null.
     */
    fun addFont(context: Context?, brandKitContext: BrandKitContext, url: String, label: String, styles: String, isDefault: Boolean, callback: (BrandKitFont?) -> Unit) {
        val names = styles.split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("regular") }
        post(context, brandKitContext, label, names.map { it to url }, isDefault, callback)
    }

    /** Adds a catalog family with its files (style to file URL) to the kit */
    fun addFont(context: Context?, brandKitContext: BrandKitContext, family: String, files: List<Pair<String, String>>, showFeedback: Boolean = true, callback: (BrandKitFont?) -> Unit) {
        post(context, brandKitContext, family, files, false) { font ->
            if (font == null && showFeedback) context?.toastError()
            callback(font)
        }
    }

    /** Adds the file of one style [variant] of [family] to the kit (a font of an imported PDF) */
    fun addToBrandKit(context: Context?, brandKitContext: BrandKitContext, fontUrl: String, family: String, variant: String, skipFontLoad: Boolean, callback: (BrandKitFont?) -> Unit) {
        post(context, brandKitContext, family, listOf(variant to fontUrl), false) { font ->
            if (font != null && !skipFontLoad && context != null)
                loadTypeface(context, fontUrl) {}
            callback(font)
        }
    }

    private fun post(context: Context?, brandKitContext: BrandKitContext, family: String, files: List<Pair<String, String>>, isDefault: Boolean, callback: (BrandKitFont?) -> Unit) {
        val styles = JSONArray()
        files.forEach { (name, url) -> styles.put(JSONObject().put("name", name).put("url", url).put("format", "ttf")) }
        val body = JSONObject().put("name", family).put("type", "FONT").put("styles", styles).put("is_default", isDefault)
        FirestarterK<Any>(context, BrandKitAssetType.FONT.endpoint(brandKitContext.scope()), toRequestBody(body), brandKitContext.apiHost()) { response ->
            val font = (response.result as? JSONObject)?.let { BrandKitFont(it) }
            if (font != null) {
                val list = brandKitFonts(brandKitContext)?.toMutableList() ?: mutableListOf()
                list.add(font)
                brandKitContext.saveFonts(brandKitContext.normalize(list))
                catalog.firstOrNull { it.family == family }?.setBrandKitStatus(brandKitContext, true)
                Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).post(0L)
            }
            callback(font)
        }
    }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
}
