package com.dorderio.app.fragments.library

import android.content.Context
import assets.AssetItem
import assets.BrandKitFolder
import brandkit.BrandKitColor
import brandkit.Logo
import brandkit.Text
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.cacheColors
import com.dorderio.app.model.cacheContent
import com.dorderio.app.model.cachePalettes
import com.dorderio.app.model.cachedColors
import com.dorderio.app.model.folderContents
import com.dorderio.app.model.logoCache
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.textCache
import com.dorderio.app.network.FirestarterK
import config.ApiEndpoint
import org.json.JSONArray

/**
 * Where brand-kit assets are shown and whose they are: the user's own kit or the company's, in the
 * library (management), in the editor's pickers, or as the placeholders of the setup flow. Intents
 * pass it by ordinal, so the order of the values must not change.
 */
enum class BrandKitContext(
    @get:JvmName("isCompanyValue") val isCompany: Boolean,
    @get:JvmName("isManagementValue") val isManagement: Boolean = false,
    @get:JvmName("isEditorValue") val isEditor: Boolean = false,
    @get:JvmName("isPlaceholdersValue") val isPlaceholders: Boolean = false
) {
    USER_ASSETS(false),
    COMPANY_ASSETS(true),
    MANAGE_USER_ASSETS(false, isManagement = true),
    MANAGE_COMPANY_ASSETS(true, isManagement = true),
    EDITOR_USER_ASSETS(false, isEditor = true),
    EDITOR_COMPANY_ASSETS(true, isEditor = true),
    USER_PLACEHOLDERS(false, isPlaceholders = true),
    COMPANY_PLACEHOLDERS(true, isPlaceholders = true),
    SETUP(false, isManagement = true, isPlaceholders = true);

    fun isCompany(): Boolean = isCompany
    fun isManagement(): Boolean = isManagement
    fun isEditor(): Boolean = isEditor
    fun isForEditor(): Boolean = isEditor
    fun isPlaceholders(): Boolean = isPlaceholders

    /** Assets can be added, renamed and removed here */
    val isEditing: Boolean get() = isManagement || isPlaceholders

    /** Elements are picked for a design (or a placeholder) rather than managed */
    @get:JvmName("isPickerValue") val isPicker: Boolean get() = isEditor
    fun isPicker(): Boolean = isPicker
    val isSelecting: Boolean get() = isEditor || isPlaceholders

    val showsPlaceholders: Boolean get() = isPlaceholders

    /** A company kit is shared with the team */
    @get:JvmName("isSharedValue") val isShared: Boolean get() = isCompany
    fun isShared(): Boolean = isShared

    val isReadOnly: Boolean get() = !isEditing && !isEditor

    fun isBrandKitLibrary(): Boolean = isManagement && !isPlaceholders

    /** The kit has logos (every kit but the setup flow's) */
    fun supportsLogos(): Boolean = this != SETUP

    /** The id of the company (or user) whose kit this is */
    fun company(): Long = if (isCompany) Cache.companyId else Cache.userId

    /** The path every endpoint of the kit starts with: "brand/companies/{id}" or "brand/users/{id}" */
    fun scope(): String = if (isCompany) "brand/companies/${Cache.companyId}" else "brand/users/${Cache.userId}"

    /** The host of the brand endpoints */
    fun apiHost(): String = ApiEndpoint.active.brandApiUrl()

    fun api(): String = apiHost()

    /** The id of the kit's owner (company or user) */
    val id: Long get() = company()

    /** The token of a shared kit opened through a link; the signed-in user's kits need none */
    val token: String? get() = null

    /** Pickers in the editor lie over the design, so their lists get an opaque background */
    val needsBackground: Boolean get() = isEditor

    /** The library's pages keep this context (picking or placeholders), not the management one */
    val appliesToPages: Boolean get() = isEditor || isPlaceholders

    /**
     * Whether [assetType] must be fetched now. When its list is cached and fresh, [onDone] is called
     * with true at once; when a fetch of it is already running, [onDone] is called with that fetch's
     * outcome (true: read the cache). Either way no fetch is needed then. [extra] is not used.
     */
    fun shouldFetch(assetType: BrandKitAssetType, extra: Any?, onDone: (fromCache: Boolean) -> Unit): Boolean {
        val key = fetchKey(assetType)
        synchronized(pendingFetches) {
            pendingFetches[key]?.let {
                it.add(onDone)
                return false
            }
            val entry = com.dorderio.app.model.getCacheEntry(key)
            if (!entry.stale) {
                onDone(true)
                return false
            }
            pendingFetches[key] = mutableListOf()
        }
        return true
    }

    /** Ends the fetch of [assetType]: a success that was [stored] in the cache makes it fresh; waiting screens are told */
    fun setFetchResult(assetType: BrandKitAssetType, success: Boolean, error: String?, stored: Boolean = success) {
        val key = fetchKey(assetType)
        if (stored) com.dorderio.app.model.getCacheEntry(key).setStale(false)
        lastFetchError = if (success) null else error
        val waiting = synchronized(pendingFetches) { pendingFetches.remove(key) } ?: return
        // Told once the fetching list has handled its reply (and stored what it got)
        android.os.Handler(android.os.Looper.getMainLooper()).post { waiting.forEach { it(success) } }
    }

    /** Makes the cached [assetType] list stale: its next fetch asks the server */
    fun setStale(assetType: BrandKitAssetType) = com.dorderio.app.model.getCacheEntry(fetchKey(assetType)).setStale(true)

    private fun fetchKey(assetType: BrandKitAssetType) = "brandKit_${if (isCompany) "company" else "user"}_${assetType.name}"

    /**
     * Fetches the kit's [assetType] list and caches it (colours, palettes, fonts, contents, logos
     * or texts of the root folder); [callback] gets whether it worked. The result also ends a fetch
     * that screens are waiting for (setFetchResult).
     */
    fun load(assetType: BrandKitAssetType = BrandKitAssetType.FONT, activity: Context?, callback: (Boolean) -> Unit) {
        FirestarterK<Any>(activity, assetType.endpoint(scope()), null, apiHost()) { response ->
            val array = response.result as? JSONArray ?: if (response.result == null && response.status in 200..299) JSONArray() else null
            if (array != null) cacheAssets(assetType, array)
            setFetchResult(assetType, array != null, null)
            callback(array != null)
        }
    }

    fun loadAssets(assetType: BrandKitAssetType, activity: Context?, callback: (Boolean) -> Unit) = load(assetType, activity, callback)

    /** [load] with the activity's progress shown meanwhile when [showProgress] */
    fun load(assetType: BrandKitAssetType = BrandKitAssetType.FONT, activity: Context?, callback: (Boolean) -> Unit, showProgress: Boolean) {
        val progress = (activity as? com.dorderio.core.activity.ToolbarActivity)?.takeIf { showProgress }
        progress?.showProgress()
        load(assetType, activity) { progress?.hideProgress(); callback(it) }
    }

    fun fetchAssets(assetType: BrandKitAssetType, activity: Context?, callback: (Boolean) -> Unit) = load(assetType, activity, callback)

    /** Puts a fetched list of [assetType] into the kit's cache */
    fun cacheAssets(assetType: BrandKitAssetType, array: JSONArray) {
        val objects = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        when (assetType) {
            BrandKitAssetType.COLOR -> cacheColors(this, objects.map { BrandKitColor(it) })
            BrandKitAssetType.PALETTE -> cachePalettes(this, objects.map { BrandKitPalette(it) })
            BrandKitAssetType.FONT -> setBrandKitFonts(this, objects.map { BrandKitFont(it) })
            BrandKitAssetType.CONTENT -> cacheContent(this, objects.map { AssetItem(it) })
            BrandKitAssetType.LOGO -> logoCache[0L] = objects.map { Logo(it) }
            BrandKitAssetType.TEXT -> textCache[0L] = objects.map { Text(it) }
            BrandKitAssetType.FOLDER -> folderContents(this)[0L] = objects.map { BrandKitFolder(it) }.toMutableList()
            else -> Unit
        }
    }

    /** The kit's fonts with one entry per family (styles of a family uploaded apart are merged) */
    fun normalize(fonts: List<BrandKitFont>): List<BrandKitFont> =
        fonts.groupBy { it.family }.map { (_, list) ->
            list.first().clone().apply { styles = list.flatMap { it.styles }.distinctBy { it.name }.toMutableList() }
        }

    /** The font families of [fonts], with the file of each style */
    fun toFontFamilies(fonts: List<BrandKitFont>): List<FontFamily> =
        normalize(fonts).map { font -> FontFamily(font.family, font.styles.associate { it.name to it.url }) }

    /** The entry of the kit's contents for field [key] */
    fun contentFor(key: String): AssetItem? = brandKitContents(this)?.filterIsInstance<AssetItem>()?.lastOrNull { it.key == key }

    /** The kit's own colours as a palette (id 0) */
    fun defaultPalette(): BrandKitPalette = BrandKitPalette(0L, null, cachedColors(this) ?: mutableListOf())

    companion object {
        private val pendingFetches = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()

        /** Forgets the fetches in progress (the kit they load is forgotten): screens no longer wait for them */
        fun forgetFetches() = synchronized(pendingFetches) { pendingFetches.clear() }

        /** What the last failed fetch reported, for a screen that was hidden at the time */
        @Volatile
        var lastFetchError: String? = null

        /** The kit the user works with now; a company workspace uses the company kit */
        fun current(): BrandKitContext = if (Cache.companyId != 0L) COMPANY_ASSETS else USER_ASSETS

        /** The library's context for the current kit */
        fun library(): BrandKitContext = if (current().isCompany) MANAGE_COMPANY_ASSETS else MANAGE_USER_ASSETS

        fun defaultContext(): BrandKitContext = current()

        fun defaultPlaceholderContext(): BrandKitContext = if (current().isCompany) COMPANY_PLACEHOLDERS else USER_PLACEHOLDERS

        val default: BrandKitContext get() = current()

        val defaultValue: BrandKitContext get() = current()

        /** Starts the placeholder setup from an empty cache of the kit */
        fun prepare() {
            Cache.clearBrandKit()
        }
    }
}
