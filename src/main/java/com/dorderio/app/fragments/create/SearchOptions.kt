package com.dorderio.app.fragments.create

import android.app.Activity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.base.prefs
import com.dorderio.core.util.readObject
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder

/**
 * The search settings of a marketplace picker: which providers, license models, collections and
 * products a search covers, the query prefix and the filters that leave elements out. The choice
 * of providers is kept per [searchKeyword].
 */
interface SearchOptions {

    /** What the marketplace leaves out: elements of [models], and [collections] shown as subscription. */
    class Filters(val models: Set<String> = emptySet(), val collections: Set<String> = emptySet())

    var searchType: String?
    var searchLoading: Boolean
    var paginationDone: Boolean
    var queryPrefix: String
    var selectedProviders: Set<String>
    var selectedModels: Set<String>
    var selectedCollections: Set<String>
    var selectedProducts: Set<String>
    var filters: Filters?
    val hostActivity: Activity?

    /** The path of the marketplace search, under the API. */
    fun getMarketplacePath(): String

    /** Providers a search may cover, with the content types each one serves. */
    val supportedProviders: Map<String, List<String>>
        get() = mapOf("dorderio" to listOf("vector", "icon"), "sstk" to listOf("vector", "image"))

    /** The key the search settings and the last query are kept under. */
    val searchKeyword: String get() = searchType ?: javaClass.simpleName

    /** Reads the kept provider choice (all supported providers at first); [done] hears whether a search may run. */
    fun loadSearchOptions(done: (Boolean) -> Unit) {
        val kept = prefs().readObject("prefsKeySearchProviders_$searchKeyword", object : TypeToken<Set<String>>() {})
        selectedProviders = (kept ?: supportedProviders.keys).filter { it in supportedProviders }.toSet()
        setSearchTerms(selectedProviders)
        done(hostActivity != null)
    }

    /** Reads the filters the app keeps (prefsKeyMarketplaceFilters); none at first. */
    fun loadFilters() {
        filters = prefs().readObject("prefsKeyMarketplaceFilters", object : TypeToken<Filters>() {}) ?: Filters()
    }

    /** The search endpoint for [query], page [page] of [limit] results, over the chosen providers and models. */
    fun buildSearchQuery(query: String, limit: Int, page: Int): String {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        val b = StringBuilder(getMarketplacePath()).append("?query=").append(enc(queryPrefix + query))
            .append("&limit=").append(limit).append("&page=").append(page)
        if (selectedProviders.isNotEmpty()) b.append("&providers=").append(enc(selectedProviders.sorted().joinToString(",")))
        if (selectedModels.isNotEmpty()) b.append("&models=").append(enc(selectedModels.sorted().joinToString(",")))
        if (selectedCollections.isNotEmpty()) b.append("&collections=").append(enc(selectedCollections.sorted().joinToString(",")))
        if (selectedProducts.isNotEmpty()) b.append("&products=").append(enc(selectedProducts.sorted().joinToString(",")))
        return b.toString()
    }

    /** What a search's providers allow (the stock photo search keeps it): the providers it covers. */
    class Config(val providers: Set<String> = emptySet())

    // The settings a stock photo search keeps (OnlinePhotoPicker): none for other pickers.
    fun getProvider(): Config? = null
    fun setProvider(provider: Config?) {}
    fun getSearchCategory(): String = getMarketplacePath()
    fun setSearchCategory(category: String) {}
    /** The providers a search runs over (the chosen ones). */
    fun getSearchTerms(): Set<String> = selectedProviders
    fun setSearchTerms(terms: Set<String>) {}
    fun getRequiredTerms(): Set<String> = emptySet()
    fun setRequiredTerms(terms: Set<String>) {}
    fun getExcludedTerms(): Set<String> = emptySet()
    fun setExcludedTerms(terms: Set<String>) {}
    fun getSuggestedTerms(): Set<String> = emptySet()
    fun setSuggestedTerms(terms: Set<String>) {}
    fun getSearchPrefsKey(): String = searchKeyword
    /** The key search results are kept under: the search and its providers. */
    fun searchCacheKey(): String = searchKeyword + "_" + getSearchTerms().sorted().joinToString(",")
    fun getSearchUrl(query: String, limit: Int, page: Int): String = buildSearchQuery(query, limit, page)

    /** Takes the providers of the search as its config and as the ones the app knows. */
    fun fetchSearchConfig() {
        setProvider(Config(getSearchTerms()))
        synchronized(Cache.searchProviders) { if (Cache.searchProviders.isEmpty()) Cache.searchProviders += supportedProviders.keys }
    }

    /** Hears the app's events while the picker shows; a picker that keeps more settings reacts here. */
    fun onEvent(event: Event) {}
}
