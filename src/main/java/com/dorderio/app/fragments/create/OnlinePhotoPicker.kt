/*
 * Runs an online image search screen: it loads search options, requests pages of results from a
 * marketplace search endpoint and shows them in a paged recycler list. Tapping an item sends it to
 * a license dialog, upsell link, upgrade prompt, payment screen, purchase processing or the
 * default picker handling. The search state (terms, category, provider and query) lives in fields
 * that the SearchOptions getters and setters read and replace. Main-thread events change the
 * query, save it per search prefs key and refresh the list. Cache lookups, the cache-update check
 * and response storage all use getCacheKey, so they depend on the current searchQuery.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import config.ApiEndpoint as ApiConfig
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.hex as colorHex
import com.dorderio.core.base.prefs as defaultPrefs
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.getThemeDrawable as drawableAttr
import com.dorderio.core.base.formatString as formatResString
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.longValue as readLong
import com.dorderio.core.util.readObject
import com.dorderio.core.base.getString as readString
import com.dorderio.core.base.resString
import com.dorderio.core.base.themeColor
import com.dorderio.core.base.set as write
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.pagingState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.addPurchasedAssets
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.processPurchase
import com.dorderio.app.utilities.showNoConnectionError
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alertDialog
import com.dorderio.core.util.asLabel
import com.dorderio.core.util.inBackground
import com.dorderio.core.util.inflate
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.toJsonString
import com.dorderio.menus.R
import config.AppStrings
import com.dorderio.core.util.hideProgress
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.fromHtml as stylizeHtmlString
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.createIntent
import types.StringListType
import com.dorderio.core.util.setBackgroundColorRes
import com.dorderio.core.util.setPaddingBottom as setBottomPadding
import java.lang.ref.WeakReference
import kotlin.random.Random

class OnlinePhotoPicker : MediaPickerFragment(), SearchOptions {
    private var provider: SearchOptions.Config? = null

    /**
     * These sets are never mutated here, only replaced by the setters; all start empty, and an
     * empty searchTerms makes fetchItems skip the request and getMedia return nothing.
     */
    private var requiredTerms: Set<String> = HashSet()
    private var excludedTerms: Set<String> = HashSet()
    private var searchTerms: Set<String> = HashSet()
    private var suggestedTerms: Set<String> = HashSet()
    /**
     * Set through setRefreshing; onItemsChanged clears it and resets paging once search providers
     * are cached.
     */
    private var loading = false

    override fun isLoading() = loading
    override fun setRefreshing(loading: Boolean) {
        this.loading = loading
    }

    override fun setProvider(provider: SearchOptions.Config?) {
        this.provider = provider
    }

    override fun getSearchCategory() = searchCategory
    override fun getSearchTerms() = searchTerms
    override fun getRequiredTerms() = requiredTerms
    override fun getExcludedTerms() = excludedTerms
    override fun getSuggestedTerms() = suggestedTerms
    override fun getProvider() = provider

    override fun setRequiredTerms(terms: Set<String>) {
        requiredTerms = terms
    }

    override fun setExcludedTerms(terms: Set<String>) {
        excludedTerms = terms
    }

    override fun setSearchTerms(terms: Set<String>) {
        searchTerms = terms
    }

    override fun setSuggestedTerms(terms: Set<String>) {
        suggestedTerms = terms
    }

    private var searchCategory = ""

    override val screen = Screen.ONLINE_PHOTO_PICKER

    override fun supportsPaging() = true

    override fun supportsRefresh() = true

    override fun onLoadingChanged(refreshing: Boolean) {}

    /**
     * Returning 0 when signed out means no empty-state text resource is used.
     */
    override fun getEmptyMessageRes() = if (isSignedIn()) R.string.no_results else 0

    override fun getSignInMessage(): String {
        return resString(R.string.sign_in_to_gain_access_to_millions_of_quality_images)
    }

    /**
     * Search is disabled in the logo library flow and whenever a fixed searchType came in the
     * arguments.
     */
    override fun canSearch() = brandKitFlow != MediaPickingFlow.LIBRARY_LOGO && searchType == null
    override fun setSearchCategory(category: String) {
        searchCategory = category
    }
    override fun getSearchPath() = "business/marketplace/search/Image"

    override fun fetchItems(refresh: Boolean) {
        // Only a request with available options and at least one search term reaches the network;
        // every other path ends in finishFetching.
        loadSearchOptions { available ->
            if (available && searchTerms.isNotEmpty()) {
                val cacheKey = getCacheKey()
                val pagingState = pagingState(this)

                // The config fetch runs in the background and is not awaited, so this request
                // proceeds with whatever provider is set now.
                if (provider == null)
                    inBackground(this) {
                        this@OnlinePhotoPicker.fetchSearchConfig()
                    }

                // Default queries come from stored prefs; when none are stored, five built-in
                // topics fill the list.
                val currentQueries: MutableList<String> =
                    readObject(defaultPrefs(), "prefsKeyDefaultImageSearchQueries", StringListType())
                if (currentQueries.isEmpty()) {
                    currentQueries.add("nature")
                    currentQueries.add("flowers")
                    currentQueries.add("summer")
                    currentQueries.add("beach")
                    currentQueries.add("mountains")
                }
                // A typed query wins; with an empty query a random default is picked on each call,
                // e.g. "beach".
                val query = if (searchQuery.length > 0) searchQuery else currentQueries.random(Random)
                // Page size is 50 in the large layout and 30 otherwise; a refresh asks for page 1,
                // otherwise the next page, so pagingState.page 2 requests page 3.
                val url = getSearchUrl(query, if (largeLayout) 50 else 30, if (!refresh) 1 + pagingState.page else 1)
                // The url, paging state and cache key are captured before the request, so the
                // response is stored under the key that was current when it was sent.
                FirestarterK<Any?>(activity, url, env = ApiConfig.baseUrl(), useCache = true) { result ->
                    handleSearchResponse(result, url, pagingState, cacheKey)
                }
            } else {
                // Without terms but with options available, a refresh only reloads; when options
                // are unavailable the connection error shows only while the user can see this
                // picker.
                if (available && refresh) reload()
                else if (!available && visibleToUser) showNoConnectionError(this)

                finishFetching()
            }
        }
    }

    override fun onUserVisibleChanged(visible: Boolean) {
        super.onUserVisibleChanged(visible)

        if (visible)
            // The event carries number 0, which onEventMainThread ignores, so receiving it back
            // does not start another search.
            Event("cmdNewSearchString", searchQuery).send(0L)
    }

    /**
     * The list also counts as empty while no search providers are cached.
     */
    override fun isEmptyState() = super.isEmptyState() || Cache.searchProviders.isEmpty()

    /**
     * Cached images for the current key are filtered to BrandKitImage; a cache miss or a failed
     * cast falls back to the parent's media.
     */
    override fun getMedia(): List<Media> =
        if (searchTerms.isEmpty()) emptyList()
        else
            Cache.images[getCacheKey()]?.let { filterByType(it, BrandKitImage::class.java) } as? List<Media>
                ?: super.getMedia()

    /**
     * Only getEmptyViewType's -5 falls below -4 here, selecting the nothing-found holder.
     */
    override fun createViewHolder(v: View, viewType: Int) =
        if (viewType < -4) NothingFoundViewHolder(v) else super.createViewHolder(v, viewType)

    override fun onItemsChanged(items: Collection<Media>) {
        super.onItemsChanged(items)

        if (isAlive(this)) {
            setBackgroundColorRes(
                recyclerView,
                if (searchCategory == "business/marketplace/search/Illustration" && isDarkTheme(this)) R.color.gray8 else android.R.color.transparent
            )
        }

        // The first item change after providers are cached ends the loading state and restarts
        // paging.
        if (isLoading() && Cache.searchProviders.isNotEmpty()) {
            setRefreshing(false)
            resetPaging()
        }
    }

    override val hostActivity: Activity? get() = activity

    override fun isBusinessFlow() = brandKitFlow != MediaPickingFlow.LIBRARY_LOGO && isBusinessAccount()

    override fun createHolder(view: View, viewType: Int) = createViewHolder(view, viewType)

    override fun getItemLayout(viewType: Int) =
        if (viewType == 0) R.layout.item_image_free
        else super.getItemLayout(viewType)

    // Types below -4 get the "nothing found" holder
    override fun getEmptyViewType(): Int {
        // && binds tighter than ||: a typed query with fewer selected terms than supported
        // providers or with required terms, or cached providers with no terms selected, shows the
        // hint; e.g. query "cat" with 2 of 3 providers gives true.
        val showNothingFound = searchQuery.isNotEmpty() && (searchTerms.size < supportedProviders.size || requiredTerms.isNotEmpty()) || Cache.searchProviders.isNotEmpty() && searchTerms.isEmpty()

        // Yields -5 when the hint applies, otherwise -4.
        return -4 - if (showNothingFound) 1 else 0
    }

    override fun onItemClick(item: Media, v: View, position: Int) {
        // The branches below are checked in order and only the first match runs.
        val notIncludedInSubscription = !item.includedInSubscription
        val skipsPayment = skipsPayment()

        // An item that already has an asset skips all license and payment checks.
        if (item.asset != null)
            super.onItemClick(item, v, position)
        else if (notIncludedInSubscription && item.paid && item.businessUpsell && item.requiredCredits == 0) {
            activity?.let {
                openUrl(it, AppStrings.upsellUrl(), titleRes = R.string.complete_action_using, packages = *App.packageNames())
            }
        } else if (notIncludedInSubscription && item.paid && item.priceCode == null && item.requiredCredits == 0
        ) showUpgrade(activity, "Use paid ${item.contentType?.let { asLabel(it) } ?: "image"}", force = true)
        else if (item.paid &&
            item.provider == "sstk" &&
            readLong(usagePrefs(), "prefsKeyTimeAcceptedShutterstockLicense") <= readLong(usagePrefs(), "prefsKeyShutterstockLicenseLastUpdated")
        ) {
            // This time is stored on accept, so the dialog returns only after the stored license
            // update time moves past it.
            val timeShownLicense = System.currentTimeMillis()
            showSafely(alertDialog(this) {
                setCustomView((inflate(this@OnlinePhotoPicker, R.layout.dialog_text) as TextView).apply {
                    text = stylizeHtmlString(
                        formatResString(
                            R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                            AppStrings.appName(),
                            defaultPrefs().getString("prefsKeyShutterstockLicenseUrl", AppStrings.shutterstockLicenseUrl())!!
                        )
                    )!!
                    SelectableLinkMovementMethod.attach(this, false) { url ->
                        openUrl(context, url)
                    }
                })
                positiveButton(R.string.accept_license) {
                    write(usagePrefs(), "prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)

                    // Re-enters the click handling after acceptance is saved, so the license
                    // branch no longer matches and the next applicable branch runs.
                    onItemClick(item, v, position)
                }
                negativeButton(android.R.string.cancel) {}
            })
        } else if (notIncludedInSubscription && !skipsPayment && item.paid) {
            // Built from the cache key and position so the payment screen's shared-element
            // transition targets this tile.
            val transitionName = "${getCacheKey()}_$position"

            val intent = activity?.let {
                createIntent(
                    it,
                    MediaLicensePaymentActivity::class.java,
                    "item" to toJsonString(item),
                    "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                    "argMediaPickingFlow" to brandKitFlow.name,
                    "argTransitionName" to transitionName
                )
            }
            // When the fragment is detached, the click is dropped and the built intent is unused.
            val activity = activity ?: return
            // Request code 4122 is matched in onActivityResult to hide progress and maybe finish
            // the host.
            startActivityForResult(
                intent, 4122,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    v.findViewById<View>(R.id.ivImage) ?: v,
                    transitionName
                ).toBundle()
            )
        } else if (!skipsPayment && item.purchaseJson != null && (item.paid || brandKitFlow.name.contains("LIBRARY") && brandKitFlow != MediaPickingFlow.LIBRARY_LOGO)) {
            // Progress stays visible until a callback below hides it on either outcome.
            showProgress(R.string.processing)
            // The purchase callback reaches the fragment only through this weak reference and acts
            // only while it reports isReady.
            val fragmentRef = WeakReference(this)
            // Logo and icon library flows expect icon assets; every other flow expects images.
            val expectingType = when (brandKitFlow) {
                MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON -> BrandKitAssetType.ICON
                else -> BrandKitAssetType.IMAGE
            }
            activity?.let {
                processPurchase(
                    it, item.joPurchase, contentType = item.contentType,
                    brandKitContext = brandKitContext, assetType = expectingType
                ) { assets ->
                    if (assets != null && fragmentRef.get()?.isReady() == true)
                        addPurchasedAssets(this, assets) {
                            fragmentRef.get()?.let { fragment -> hideProgress(fragment) }
                        }
                    else {
                        fragmentRef.get()?.let { fragment -> hideProgress(fragment) }
                        if (fragmentRef.get()?.isReady() == true && !notIncludedInSubscription && !item.includedInSubscription)
                            onItemClick(item, v, position)
                    }
                }
            }
        } else
            super.onItemClick(item, v, position)
    }

    /**
     * The empty click listener makes the row clickable so the selectable background shows feedback
     * without acting.
     */
    inner class NothingFoundViewHolder(v: View) : RecyclerFragment<Media>.ItemHolder(v) {
        init {
            v.background = drawableAttr(v.context, com.facebook.R.attr.selectableItemBackground)
            v.setOnClickListener {}
        }

        override fun bind() {
            // Builds HTML where the second message is wrapped in a font tag with the theme color
            // as hex.
            textView.text = stylizeHtmlString(resString(R.string.nothing_found) + " <font color='" + colorHex(themeColor(this@OnlinePhotoPicker)) + "'>" + resString(R.string.try_searching_all_images) + "</font>")
        }
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)

        imagePicker.imageList.royaltyFree.set(recyclerView)

        if (activity is DrawerActivity) {
            val view = recyclerView
            // Under a drawer activity the list gets the bottom navigation height added to its
            // existing bottom padding.
            setBottomPadding(view, dimenPx(R.dimen.bottom_navigation_height) + view.paddingBottom)
            applyInsets(recyclerView)
        }

        if (isDarkTheme(this))
            setBackgroundColorRes(recyclerView, R.color.gray8)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == 4122) {
            hideProgress(this)

            // A successful payment finishes the host activity unless it is a drawer activity.
            if (resultCode == Activity.RESULT_OK && activity !is DrawerActivity)
                activity?.finish()
        }
    }

    override var searchType: String? = null

    private var searchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null searchType turns off canSearch and affects visibility handling of new search
        // strings.
        searchType = arguments?.getString("argSearchType")

        resetSearch()
        // Saved instance state wins; otherwise the last query saved for this search prefs key is
        // restored.
        searchQuery = savedInstanceState?.getString("text")
            ?: readString(usagePrefs(), "prefsKeyLastSearchFor_" + getSearchPrefsKey())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("text", searchQuery)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        this.onEventMainThreadDefaultPicker(event)

        when (event.type) {
            "cmdImagesCacheUpdated" -> if (event.text == getCacheKey()) reload()
            "cmdNewSearchString" -> {
                // Number 0 marks this fragment's own broadcast from onUserVisibleChanged.
                if (event.number == 0) return
                // A hidden picker accepts a new string only when it has a searchType and its
                // toolbar activity is marked invalid.
                if (!visibleToUser && (searchType == null || toolbarActivity(this)?.invalid != true)) return
                // The same query is ignored while items are already shown, avoiding a duplicate
                // refresh.
                if (!isEmpty && searchQuery == event.text) return

                searchQuery = event.text!!
                // Saved under the same key that onCreate reads, so the query survives a restart.
                write(usagePrefs(), "prefsKeyLastSearchFor_" + getSearchPrefsKey(), searchQuery)
                refreshItems()
            }
            "cmdNotifyOwnedLicensesChanged" -> reload()
        }
    }

    /**
     * A non-empty query adds a suffix, e.g. "cat" appends "_cat", so each query gets its own cache
     * entry.
     */
    override fun getCacheKey() = super<SearchOptions>.searchCacheKey() + if (searchQuery.isNotEmpty()) "_$searchQuery" else ""
}
