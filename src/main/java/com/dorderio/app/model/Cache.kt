package com.dorderio.app.model

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import model.ScheduledPost

/**
 * The process-wide cache of what the server sent: the signed-in user's details, companies, team,
 * formats, projects, templates, scheduled posts, brand kits, products and prices. Lists are keyed
 * by the screen's data key (screen, user and folder). Everything is dropped on sign-out
 * ([clear]); screens refresh from the network when their entry is missing.
 */
object Cache {
    /** A campaign (a set of formats with its own templates) */
    class Campaign(
        val id: Long = 0L,
        val key: String = "",
        val name: String = "",
        val formats: List<LayoutFormat> = emptyList()
    )

    /** Team members by company id */
    class TeamMembers : LinkedHashMap<Long, MutableList<TeamMember>>() {
        fun valueIterator(): Iterator<MutableList<TeamMember>> = values.iterator()
    }

    // region user
    /** The signed-in user's id, 0 when signed out */
    val userId: Long get() = com.dorderio.app.utilities.currentUserId()

    /** The id of the company (workspace) the user works in, 0 for none */
    @Volatile
    var companyId: Long = 0L

    /** The user's details (user detail key -> values), null until fetched */
    var userDetails: MutableMap<String, MutableList<String>>? = null

    /** The user's properties (same shape as [userDetails]) */
    var userProperties: MutableMap<String, MutableList<String>>? = null

    /** Details changed locally and not yet sent */
    var pendingUserUpdates: MutableMap<String, String>? = null

    /** The user's configuration from the server, null until fetched */
    var userConfig: JSONObject? = null

    /** The companies the user belongs to, null until fetched */
    var companies: MutableList<Company>? = null

    /** A company the user belongs to */
    class Company(val id: Long = 0L, val name: String = "", val json: JSONObject? = null)

    val teamMembers = TeamMembers()
    // endregion

    // region formats
    /** The formats of the user's catalog */
    val formats: MutableList<LayoutFormat> = Collections.synchronizedList(mutableListOf())

    /** The full catalog's formats */
    val defaultFormats: MutableList<LayoutFormat> = mutableListOf()

    /** The format groups of the format picker */
    val groups: MutableList<FormatGroup> = mutableListOf()

    /** A group of formats in the format picker */
    class FormatGroup(
        val name: String = "",
        val description: String? = null,
        val descriptionRes: Int = 0,
        val formats: List<FormatEntry> = emptyList()
    )

    /** A format of a [FormatGroup] */
    class FormatEntry(
        val name: String = "",
        val label: String? = null,
        val key: String = "",
        val size: Size = Size(0, 0),
        val unit: String = "px",
        val produceEps: Boolean = false,
        private val text: String? = null
    ) {
        fun description(): String = text ?: "${size.width} x ${size.height} $unit"
    }

    /** The raw formats JSON as last received, null until fetched */
    var formatsCache: JSONArray? = null

    /** Formats by key, as last received for the user's catalog and for the full one */
    var cachedFormats: List<LayoutFormat> = emptyList()
        get() = if (field.isEmpty()) formats.toList() else field
    var cachedDefaultFormats: List<LayoutFormat> = emptyList()
        get() = if (field.isEmpty()) defaultFormats.toList() else field

    /** Measurement units for custom sizes */
    val units: MutableList<UnitFilter> = mutableListOf()

    val paperSizes: MutableList<LayoutFormat> = mutableListOf()

    var paperMeasureUnit: String? = null

    /** When the format lists were last filled (ms) */
    var formatsTimestamp: Long = 0L

    /** There are no formats, or those imported are older than an hour */
    fun needsRefresh(): Boolean =
        formats.isEmpty() || formatsTimestamp != 0L && System.currentTimeMillis() - formatsTimestamp > 60 * 60 * 1000L

    /**
     * Fills [formats] from the "formats" of the stored user details JSON (an array of objects with
     * key, name, width, height, unit ...); details without formats leave the list as it is.
     */
    fun importFormats(details: JSONArray, prefs: SharedPreferences? = null) {
        val imported = mutableListOf<LayoutFormat>()
        for (i in 0 until details.length()) {
            val o = details.optJSONObject(i) ?: continue
            val array = o.optJSONArray("formats") ?: JSONArray().put(o).takeIf { o.has("key") } ?: continue
            for (j in 0 until array.length()) array.optJSONObject(j)?.let { imported.add(layoutFormatFromJson(it)) }
        }
        if (imported.isNotEmpty()) {
            synchronized(formats) {
                formats.clear()
                formats.addAll(imported)
            }
            formatsTimestamp = System.currentTimeMillis()
        }
    }

    fun layoutFormatFromJson(o: JSONObject): LayoutFormat = LayoutFormat().apply {
        id = o.optLong("id")
        key = o.optString("key")
        name = o.optString("name")
        title = o.optString("title")
        width = o.optDouble("width", 0.0).toFloat()
        height = o.optDouble("height", 0.0).toFloat()
        unit = o.optString("unit", "px")
        type = o.optString("type").takeIf { it.isNotEmpty() }
        category = o.optString("category").takeIf { it.isNotEmpty() }
        enabled = o.optBoolean("enabled", true)
        printable = o.optBoolean("printable")
    }
    // endregion

    // region projects and lists
    /** Projects by data key */
    val projects: MutableMap<String, MutableList<Project>> = ConcurrentHashMap()

    /** Folders by data key */
    val folders: MutableMap<String, MutableList<Any>> = ConcurrentHashMap()

    /** Mixed list items (templates, folders, grids) by data key */
    val itemLists: MutableMap<String, MutableList<ListItem>> = ConcurrentHashMap()

    /** A screen's items by its key */
    val screenItems: MutableMap<String, Any?> = ConcurrentHashMap()

    /** Scheduled posts, null until fetched */
    var scheduledPosts: MutableList<ScheduledPost>? = null

    /** Boards (Pinterest and the like) by data key */
    val itemsByKey: MutableMap<String, MutableList<ScheduledPost.Board>> = ConcurrentHashMap()
    // endregion

    // region templates
    /** Templates by request tag */
    val templates: MutableMap<String, List<models.TemplateItem>> = ConcurrentHashMap()

    /** Template pages by data key */
    val templatePageCacheMap: MutableMap<String, MutableList<ListItem>> = ConcurrentHashMap()

    /** Ids of the templates the user has unlocked with credits */
    val unlockedTemplates: MutableSet<Long> = Collections.synchronizedSet(mutableSetOf())

    var campaigns: List<Campaign> = emptyList()
    var dorderioCampaigns: List<Campaign> = emptyList()

    /** Placeholder values of the setup flow, null until fetched */
    var placeholderValues: MutableMap<String, MutableList<String>>? = null

    fun placeholders(): Map<String, List<String>>? = placeholderValues

    /** The user's brand-kit values (field key -> values), null until fetched */
    var brandKitValues: MutableMap<String, MutableList<String>>? = null

    /** Values of the custom assets (brand-kit fields), null until fetched */
    fun customAssets(): Map<String, Collection<String>>? = brandKitValues
    // endregion

    // region media
    /** Stock media search results by cache key */
    val mediaCache: MutableMap<String, List<Licenseable>> = ConcurrentHashMap()

    /** Stock elements by data key */
    val elementCache: MutableMap<String, MutableList<Licenseable>> = ConcurrentHashMap()

    /** Images by cache key */
    val images: MutableMap<String, List<Any>> = ConcurrentHashMap()

    /** Stock providers the user can search */
    val searchProviders: MutableList<String> = mutableListOf()

    /** Ids of the licenses the user owns */
    val ownedLicenses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    // endregion

    // region products
    /** Prices by product id ("credits.1" ...), as the card payment shows them */
    val PRODUCT_PRICES: MutableMap<String, Double> = ConcurrentHashMap()

    /** Plan prices by plan name ("business" ...) */
    val planPrices: MutableMap<String, JSONObject> = ConcurrentHashMap()

    /** Products anyone may use */
    val publicProducts: MutableList<String> = mutableListOf()

    /** Print products */
    val printProducts: MutableList<JSONObject> = mutableListOf()
    // endregion

    /** Brand kit caches by context (colours, palettes, fonts, contents, folders ...) */
    internal val brandKits: MutableMap<com.dorderio.app.fragments.library.BrandKitContext, BrandKitCache> = ConcurrentHashMap()

    /** Forgets every brand kit */
    fun clearBrandKit() {
        brandKits.clear()
        com.dorderio.app.fragments.library.BrandKitContext.forgetFetches()
        brandKitValues = null
        placeholderValues = null
    }

    /** Forgets everything (sign-out, account switch) */
    fun clear() {
        companyId = 0L
        userDetails = null
        userProperties = null
        pendingUserUpdates = null
        userConfig = null
        companies = null
        teamMembers.clear()
        synchronized(formats) { formats.clear() }
        defaultFormats.clear()
        groups.clear()
        formatsCache = null
        cachedFormats = emptyList()
        cachedDefaultFormats = emptyList()
        units.clear()
        paperSizes.clear()
        paperMeasureUnit = null
        formatsTimestamp = 0L
        projects.clear()
        folders.clear()
        itemLists.clear()
        screenItems.clear()
        scheduledPosts = null
        itemsByKey.clear()
        templates.clear()
        templatePageCacheMap.clear()
        unlockedTemplates.clear()
        campaigns = emptyList()
        dorderioCampaigns = emptyList()
        mediaCache.clear()
        elementCache.clear()
        images.clear()
        searchProviders.clear()
        ownedLicenses.clear()
        clearBrandKit()
        CacheEntries.clear()
    }
}
