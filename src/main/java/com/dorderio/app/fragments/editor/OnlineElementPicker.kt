/*
 * Lets the user browse and search an online catalogue of stickers and vector elements and decides
 * what happens when one is tapped. fetchItems loads the search options and then, when providers
 * are selected, runs fetchFromMarketplace. That call parses each page into EditorElement objects
 * and stores them in Cache.elementCache under the current cacheKey. Results reach the list only if
 * the query configuration is unchanged. A tap goes through onElementClick, which walks an ordered
 * chain of license, payment, purchase and free cases. Search-string events and the launch
 * arguments from onCreate drive the query, the brand kit context and the picking flow.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import config.ApiEndpoint as ApiHost
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.checkLicenses
import com.dorderio.app.utilities.hasSubscription
import com.dorderio.app.utilities.mapTo
import com.dorderio.app.utilities.purchaseElement
import com.dorderio.app.utilities.selectAsset
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toErrorString
import com.dorderio.app.utilities.toast
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.inflate
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.toDisplayString
import com.dorderio.core.util.toJsonString
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import config.AppConfig
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.hex as colorHex
import com.dorderio.core.base.dimenPx as getDimensionPx
import com.dorderio.core.util.readObject as getList
import com.dorderio.core.base.longValue as getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.formatString as getStringFormat
import com.dorderio.core.base.resString as getStringRes
import com.dorderio.core.base.getThemeDrawable
import com.dorderio.core.base.isDarkTheme as isDarkMode
import com.dorderio.core.base.prefs
import com.dorderio.core.base.set as putString
import com.dorderio.core.base.themeColor
import data.LicensedMedia
import data.Pagination
import com.dorderio.core.util.Logger
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.core.util.args
import com.dorderio.core.util.invalidateFragment
import com.dorderio.core.util.sendEmail
import com.dorderio.core.util.fromHtml as toSpanned
import com.dorderio.core.util.toolbarActivity
import java.lang.ref.WeakReference

open class OnlineElementPicker : ElementPicker(), SearchOptions {

  override val screen = Screen.ONLINE_ELEMENT_PICKER

  override val categoryKey: String = elementPicker.dropDown.stickerCategory.key

  override val searchHintKey: String = elementPicker.textField.searchStickers.key

  override var searchType: String? = null

  override var searchLoading = false
  override var paginationDone = false

  override var queryPrefix: String = ""

  override var selectedProviders: Set<String> = HashSet()
  override var selectedModels: Set<String> = HashSet()
  override var selectedCollections: Set<String> = HashSet()
  override var selectedProducts: Set<String> = HashSet()
  override var filters: SearchOptions.Filters? = null
  var brandKitContext: BrandKitContext? = null

  private var addOwnElements = false

  var mediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE

  override val hostActivity: Activity?
    get() = activity

  override fun fetchItems(refresh: Boolean) {
    // Captured before the asynchronous load so the callback can tell whether the search or
    // category changed in the meantime.
    val cacheKey = this.cacheKey
    loadSearchOptions {
      val query = getDefaultQuery()

      // The marketplace is queried only when the search options loaded successfully and at least
      // one provider is selected. Otherwise the code just refreshes or shows an error, and only if
      // the configuration is unchanged.
      if (it && selectedProviders.isNotEmpty()) {
        fetchFromMarketplace(refresh, query) { results ->
          if (results != null)
            this@OnlineElementPicker.refresh()
          else if (isDisplayed)
            showError()

          finishFetch()
        }
      } else if (cacheKey == this@OnlineElementPicker.cacheKey) { // the search query configuration hasn't changed
        when {
          it && refresh -> this@OnlineElementPicker.refresh()
          !it && isDisplayed -> showError()
        }

        finishFetch()
      }
    }

    super.fetchItems(refresh)
  }

  override fun loadElements(jaData: JSONArray, obj: JSONObject?, dataWrapped: Boolean): List<EditorElement> {
    // When dataWrapped is set, each entry's fields are read from its nested "data" object rather
    // than from the entry itself.
    return (0 until jaData.length()).map {
      jaData.getJSONObject(it).let { joElement -> if (dataWrapped) joElement.getJSONObject("data") else joElement }
    }.filter {
      // Only entries with a URL can be shown
      it.optStringOrNull("url") != null
    }.mapNotNull {
      try {
        // A missing id or name throws here, so that entry is logged and dropped rather than
        // failing the whole list.
        EditorElement(it.getString("id"), ElementType.sticker).apply {
          description = it.getString("name")

          // Elements without dimensions default to 200 by 200.
          size = Size(it.optInt("width", 200), it.optInt("height", 200))
          thumbUrl = it.getString("url")

          // Without an svg_url the url falls back to the id. onItemClick relies on this to spot
          // free entries that still need their SVG address fetched.
          url = it.optString("svg_url", this.id)

          // An element counts as clean when it has no svg_url of its own or when the server marks
          // it with clean equal to 1.
          cleanIcon = url == this.id || it.optInt("clean") == 1
        }
      } catch (t: Throwable) {
        Logger.logException(Exception("Broken icon: $it".toErrorString(), t))
        null
      }
    }
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)

    elementPicker.stickerList.set(recyclerView)
    // The list background follows the theme: gray8 in dark mode, gray0 otherwise.
    recyclerView.backgroundColorResource = if (isDarkMode) R.color.gray8 else R.color.gray0
    if (activity is DrawerActivity) {
      // Inside a DrawerActivity the list gets extra bottom padding equal to the bottom navigation
      // height, so the last rows are not hidden behind it.
      recyclerView.bottomPadding = recyclerView.paddingBottom + getDimensionPx(R.dimen.bottom_navigation_height)
      recyclerView.applyInsets()
    }
  }

  override fun onVisibilityChanged(visible: Boolean) {
    super.onVisibilityChanged(visible)

    if (visible)
      // Becoming visible rebroadcasts the current query so listeners of cmdNewSearchString can
      // line up with it.
      Event("cmdNewSearchString", searchQuery).post(0L)
  }

  /**
   * With no provider selected the list is empty. Otherwise it shows the cached media for the
   * current cacheKey, filtered to LicensedMedia, and falls back to the parent's items when nothing
   * is cached.
   */
  override fun getItems(): List<Licenseable> =
    if (selectedProviders.isEmpty()) {
      emptyList()
    } else {
      Cache.mediaCache[cacheKey]?.let { filterLicenseables(it, LicensedMedia::class.java) } ?: super.getItems()
    }

  override fun fetchCategories() {
    FirestarterK<Any?>(activity, "api/search/category?type=sticker") {
      // The body is treated as a JSON array of category names. A missing body shows an error, but
      // only while the picker is on screen.
      it.body?.let { source ->
        val categories = ArrayList<String>()
        (source as JSONArray).mapTo(categories) { category: Any -> category.toString() }
        setCategories(categories)
      } ?: run {
        if (isDisplayed)
          showError()
      }
    }
  }

  /**
   * Both -5 cases show the nothing-found hint. The first is a search narrowed to fewer than all
   * supported providers, or to specific models. The second is owned licenses with no provider
   * selected.
   */
  override val viewType: Int
    get() = when {
      // -5 shows the nothing found hint instead of the usual empty view
      searchQuery.isNotEmpty()
              && (selectedProviders.size < supportedProviders.size || selectedModels.isNotEmpty()) -> -5
      Cache.ownedLicenses.isNotEmpty()
              && selectedProviders.isEmpty() -> -5
      else -> -4
    }

  override fun getLayoutResId(viewType: Int): Int {
    return when (viewType) {
      0 -> R.layout.item_element_free
      else -> super.getLayoutResId(viewType)
    }
  }

  override fun createViewHolder(v: View, viewType: Int): RecyclerFragment<Licenseable>.ViewHolder {
    // Only the nothing-found type, -5, is below -4, so it alone gets NothingFoundHolder.
    return if (viewType < -4) NothingFoundHolder(v) else super.createViewHolder(v, viewType)
  }

  override val supportedProviders: Map<String, List<String>>
    get() = super<SearchOptions>.supportedProviders

  /**
   * The key separates searches, categories and the default feed. For example, searching "logo"
   * gives cacheKeyPrefix followed by "_search_logo", and a search always wins over a category.
   */
  override val cacheKey: String
    get() = when {
      searchQuery.isNotEmpty() -> "${cacheKeyPrefix}_search_$searchQuery"
      category.isNotEmpty() -> "${cacheKeyPrefix}_$category"
      else -> cacheKeyPrefix
    }

  inner class NothingFoundHolder(v: View) : RecyclerFragment<Licenseable>.ItemHolder(v) {
    init {
      // The empty click listener makes the row clickable, so the selectable background shows touch
      // feedback without doing anything.
      v.background = v.context.getThemeDrawable(com.facebook.R.attr.selectableItemBackground)
      v.setOnClickListener { }
    }

    override fun bind() {
      // The second sentence is wrapped in a font tag carrying the theme color as hex, then the
      // whole string is turned into styled text.
      textView.text = "${getStringRes(R.string.nothing_found)} <font color='${colorHex(this@OnlineElementPicker.themeColor())}'>${getStringRes(R.string.try_searching_all_elements)}</font>".toSpanned()
    }
  }

  /**
   * True only for instances of the StickerPicker subclass.
   */
  override fun isStickerPicker(): Boolean = this is StickerPicker

  override fun isPhotoSearch(): Boolean = false

  override fun getMarketplacePath() = "business/marketplace/search/Vector"

  override fun fetchOnStart(): Boolean = true

  override fun supportsSearch(): Boolean = true

  fun fetchFromMarketplace(refresh: Boolean, query: String, callback: (List<Licenseable>?) -> Unit) {
    val dataKey = cacheKey
    // A refresh restarts at page 1, otherwise the next page is requested. For example, with page
    // at 2 a non-refresh call asks for page 3, and on success page becomes 3.
    val paginationData: Pagination = getPagination()

    // Filters load in the background. A request made before they arrive skips the model and
    // collection rules below.
    if (filters == null) {
      doAsync {
        loadFilters()
      }
    }

    val endpoint = buildSearchQuery(query, pageLimit, if (refresh) 1 else paginationData.page + 1)

    FirestarterK<Any?>(activity, endpoint, env = ApiHost.DEFAULT.url(), quiet = true) {
      // A non-array body still counts as an empty result when the status is below 300, 404 or 412.
      // Any other status yields null, which the caller treats as a failure.
      val results = it.body as? JSONArray ?: if (it.code < 300 || it.code == 404 || it.code == 412) JSONArray() else null

      if (it.code == 412)
        Logger.logException(Exception("Unexpected result for $endpoint: ${it.body}"))

      if (results != null) {
        if (refresh)
          // Setting page to 0 and then incrementing leaves it at 1, matching the page that was
          // just requested.
          paginationData.page = 0

        paginationData.page++
        paginationData.hasNext = results.length() > 0

        val list = ArrayList<Licenseable>()

        (0 until results.length()).forEach { index ->
          try {
            results.getJSONObject(index).run {
              val data = getJSONObject("data")

              remove("data")

              // A one-off id, when present, replaces the regular id as the element's identity.
              val oneOff = optJSONObject("marketplace")?.optStringOrNull("one_off")

              remove("data")

              val element = EditorElement(oneOff ?: getString("id"), ElementType.sticker).apply {
                provider = getString("provider")
                model = optStringOrNull("model")
                  ?: oneOff?.takeIf { it.contains("_essential_") }?.let { "business" } // essential licenses count as the business model
                collection = optStringOrNull("collection")

                // elements of these models are left out
                if (model != null && filters?.models?.contains(model) == true)
                  // Leaves the apply block and this result's forEach step, so elements whose model
                  // appears in filters.models are never added.
                  return@forEach

                // Elements from a collection listed in filters.collections are reclassified as
                // subscription, unless their model is already free, oneoff or subscription.
                if (collection != null && model != "free" && model != "oneoff" && model != "subscription" && filters?.collections?.contains(collection) == true) {
                  model = "subscription"
                }

                description = optStringOrNull("description")
                versions = ArrayList()

                contentType = getString("type")
                paid = optBoolean("paid")
                priceCode = optJSONObject("marketplace")?.optStringOrNull("price_code")
              }

              // Each object under "data" becomes one version with its url and size, keyed by its
              // name.
              data.keys().forEach { key ->
                data.optJSONObject(key)?.let { element.versions!!.add(Licenseable.Version(key, it.getString("url"), it.getDouble("width").toFloat(), it.getDouble("height").toFloat())) }
              }

              // Sorted by area, smallest first, so first() below is the smallest version.
              element.versions!!.sortBy { it.width * it.height }

              val bestThumbVersion = element.getBestThumbVersion(thumbnailSize)!!
              // If the chosen thumbnail has no usable size, the first version with positive width
              // and height is used. If none has one, first throws, and the catch below drops the
              // element.
              element.size = if (bestThumbVersion.width > 0 && bestThumbVersion.height > 0) bestThumbVersion.size else element.versions!!.first { it.width > 0 && it.height > 0 }.size
              element.thumbUrl = bestThumbVersion.url
              element.url = element.versions!!.first().url
              // An element is a vector when the provider flags it as EPS or when its url ends in
              // .svg, in any case. cleanIcon follows the same value.
              element.isVector = if (optJSONObject("provider_data")?.optBoolean("is_eps") == true) {
                true
              } else
                element.url?.endsWith(".svg", ignoreCase = true) ?: false
              element.cleanIcon = element.isVector

              // Keeps the remaining raw JSON of the result for the later purchase flow.
              element.purchaseData = this@run

              // A refresh keeps every parsed element. A further page keeps only elements not
              // already in the list, and the page itself is deduplicated as well.
              if (refresh || element !in elements) {
                if (element !in list)
                  list += element
              }
            }
          } catch (e: Throwable) {
            Logger.log(6, e)
          }
        }

        // A refresh replaces the cached list for the key captured at the start. A further page
        // appends to it, and a missing entry is only logged.
        if (refresh) {
          updateRefreshTime(dataKey)
          Cache.elementCache[dataKey] = list.toMutableList()
        } else {
          val existing = Cache.elementCache[dataKey]
          if (existing != null)
            existing += list
          else
            Logger.logException(Exception("Broken pagination for key $dataKey, now is $cacheKey"))
        }

        // Results are always cached, but the callback runs only if the search or category has not
        // changed since the request began.
        if (dataKey == cacheKey)
          callback(list)
      } else {
        if (dataKey == cacheKey)
          callback(null)
      }
    }
  }

  fun getDefaultQuery(): String {
    // Stored default queries come from preferences. When none are stored, three built-in terms are
    // used.
    val defaultQueries = prefs().getList("prefsKeyDefaultElementSearchQueries", object : TypeToken<ArrayList<String>>() {}) ?: ArrayList()

    if (defaultQueries.isEmpty()) {
      defaultQueries += "icon"
      defaultQueries += "logo"
      defaultQueries += "vector"
    }

    // Without a typed query each fetch picks a random default term, so an unfiltered feed can
    // differ from one load to the next.
    return if (searchQuery.isNotEmpty()) searchQuery else defaultQueries.random()
  }

  override fun onItemClick(v: View, position: Int) {
    val item = elements[position]
    val element = item as? EditorElement

    // When adding own elements, an item whose url still equals its id has no SVG address yet. Its
    // svg_url is fetched by id before the normal click handling runs, and that handling runs even
    // if the lookup finds no URL.
    if (addOwnElements && element != null && item.url == element.id) { // Free version
      startRefreshing()

      FirestarterK<Any?>(activity, "api/search/sticker?id=${(item as EditorElement).id}") { response ->
        (response.body as? JSONObject)?.optStringOrNull("svg_url")?.let { url -> element.url = url }

        super.onItemClick(v, position)
      }
    } else {
      super.onItemClick(v, position)
    }
  }

  override fun onElementClick(item: Licenseable, view: View, position: Int) {
    // Branch order matters: brand kit assets first, then the business email upsell, then a toast
    // for paid items without a price code or credits, then Shutterstock license acceptance, then
    // payment, then purchase, then free selection.
    val notIncludedInSubscription = !item.includedInSubscription
    val showAsSubscription = (brandKitContext?.isCompany() == true)

    if (item.asset != null) {
      if (activity !is DrawerActivity) {
        closePicker()
      } else {
        activity?.selectAsset(item.asset, null)
      }

      Event(
        "cmdBrandKitElementSelected",
        obj = item.asset,
        obj2 = brandKitContext,
        mediaPickingFlow = mediaPickingFlow
      ).post(0L)
    } else if (notIncludedInSubscription && item.paid && item.businessUpsell && item.requiredCredits == 0) {
      activity?.run {
        sendEmail(
          AppConfig.contactEmail(),
          chooserTitle = R.string.complete_action_using,
          extras = *App.emailExtras()
        )
      }
    } else if (notIncludedInSubscription && item.paid && item.priceCode == null && item.requiredCredits == 0) {
      activity.toast("Use paid ${item.contentType?.toDisplayString() ?: "vector"}", unique = true)
    } else if (item.paid && item.provider == "sstk" && usagePrefs.getLong("prefsKeyTimeAcceptedShutterstockLicense") <= usagePrefs.getLong("prefsKeyShutterstockLicenseLastUpdated")) {
      // The time is taken when the dialog opens. On accept it is stored and the click is replayed,
      // which passes this branch once that time is later than the stored update time.
      val timeShownLicense = System.currentTimeMillis()

      alertCompat {
        (inflate(R.layout.dialog_text) as TextView).let { textView ->
          textView.text = AppConfig.run {
            getStringFormat(
              R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
              appName(),
              prefs().getString("prefsKeyShutterstockLicenseUrl", shutterstockLicenseUrl())!!
            ).toSpanned()!!
          }
          SelectableLinkMovementMethod.attach(textView, false) { textView.performClick() }

          customView = textView
        }

        positiveButton(R.string.accept_license) {
          usagePrefs.edit().putLong("prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense).apply()
          onElementClick(item, view, position)
        }

        negativeButton(android.R.string.cancel) {}
      }.showCompat()
    } else if (notIncludedInSubscription && !showAsSubscription && item.paid) {
      val transitionName = "${this.cacheKey}_$position"
      val itemJson = item.toJsonString()
      // The brand kit context travels as its ordinal, with -1 for none, matching how onCreate
      // reads argBrandKitContext.
      val oldBrandKitContextOrdinal = brandKitContext?.ordinal ?: -1
      val mediaPickingFlowEnumName = mediaPickingFlow.name

      // Request code 4122 is handled in onActivityResult. Without an attached activity the method
      // returns before starting anything.
      startActivityForResult(
        activity?.intentFor<MediaLicensePaymentActivity>(
          "item" to itemJson,
          "argBrandKitContext" to oldBrandKitContextOrdinal,
          "argMediaPickingFlow" to mediaPickingFlowEnumName,
          "argTransitionName" to transitionName
        ),
        4122,
        ActivityOptionsCompat.makeSceneTransitionAnimation(
          activity ?: return,
          view.findViewById<View>(R.id.ivImage) ?: view,
          transitionName
        ).toBundle()
      )
    } else if (!showAsSubscription && item.purchaseJson != null && mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO) {
      showProgress(R.string.processing)

      // The purchase callback holds the fragment only weakly. If the fragment is gone or not
      // visible when licenses arrive, the click is not replayed.
      val fragmentRef = WeakReference(this)

      activity?.purchaseElement(
        jsonData = item.joPurchase,
        mediaContentType = item.contentType,
        brandKitContext = brandKitContext,
        assetType = BrandKitAssetType.ICON
      ) { licenses ->
        val fragment = fragmentRef.get()
        fragment?.hideProgress()

        if (licenses != null && fragment != null && fragment.isVisibleToUser) {
          // With licenses in hand, the click is replayed once they are checked, so the item can
          // now reach the selection branches.
          checkLicenses(licenses) {
            fragment.onElementClick(item = item, view = view, position = position)
          }
        } else {
          val self = fragmentRef.get()
          if (self != null && self.isVisibleToUser && !notIncludedInSubscription && !item.includedInSubscription) {
            onElementClick(item = item, view = view, position = position)
          }
        }
      }
    } else if (!showAsSubscription) {
      // A free or already licensed item closes the picker and posts the selected media after a 500
      // ms delay, flagged with addOwnElements.
      closePicker()

      Event(
        "cmdMediaSelected",
        obj = brandKitContext,
        media = Media(Media.typeOnlineUrl).apply {
          copyLicenseDataFrom(item)
        },
        mediaPickingFlow = mediaPickingFlow,
        flag = addOwnElements
      ).post(500L)
    } else {
      super.onElementClick(item, view, position)
    }
  }

  override fun onEventMainThread(event: Event) {
    super.onEventMainThread(event)

    onEvent(event)

    when (event.name) {
      "cmdNewSearchString" -> {
        // A new search string is applied only when event.number is nonzero and the picker is
        // shown, or when a search type is set and the toolbar search is open.
        if (event.number != 0 && (isDisplayed || searchType != null && toolbarActivity?.isSearchOpen == true)) {
          // Reloads when the list is empty or the query actually changed. The query is saved per
          // searchKeyword, and onCreate restores it from there.
          if (isEmpty() || searchQuery != event.data) {
            searchQuery = event.data!!.toString()
            usagePrefs.putString("prefsKeyLastSearchFor_${searchKeyword}", searchQuery)
            reloadItems()
          }
        }
      }
      "cmdElementsCacheUpdated" -> {
        // Only cache updates for the key currently shown trigger a refresh.
        if (event.data == cacheKey)
          refresh()
      }
      "cmdNotifyOwnedLicensesChanged" -> refresh()
    }
  }

  /**
   * Own elements need a subscription and are never offered in the library logo flow.
   */
  override fun canUseOwnElements() = mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO && hasSubscription()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (args.containsKey("argMediaPickingFlow"))
      // The flow arrives as an enum name and is turned back with valueOf, so an unknown name
      // throws.
      mediaPickingFlow = MediaPickingFlow.valueOf(requireArguments().getString("argMediaPickingFlow")!!)

    addOwnElements = args.getBoolean("argAddOwnElements")

    // A negative or missing ordinal means no brand kit context.
    brandKitContext = args.getInt("argBrandKitContext", -1).let {
      if (it < 0) null else BrandKitContext.values()[it]
    }

    searchType = arguments?.getString("argSearchType")

    // After the search is reset, an empty query is replaced by the last query saved for this
    // searchKeyword.
    resetSearch()
    if (searchQuery.isEmpty())
      searchQuery = usagePrefs.getString("prefsKeyLastSearchFor_$searchKeyword")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // This handles the result of the payment screen started with 4122. The picker is always
    // reloaded, and on success a host other than DrawerActivity is finished.
    if (requestCode == 4122) {
      invalidateFragment()
      if ((resultCode == Activity.RESULT_OK) && activity !is DrawerActivity) {
        activity?.finish()
      }
    }
  }

  override val searchKeyword: String
    get() = super<SearchOptions>.searchKeyword

  /**
   * The no-results text is used only during a search. Otherwise 0 is returned.
   */
  override fun getEmptyMessage(): Int = if (isSearching()) R.string.no_results else 0

  /**
   * The picker also counts as ready whenever the user owns no licenses.
   */
  override fun readyToDisplay(): Boolean = super.readyToDisplay() || Cache.ownedLicenses.isEmpty()

  /**
   * The element count in the upsell text comes from preferences and falls back to 70000 when
   * unset.
   */
  override fun getUpsellMessage() = getStringFormat(R.string.sign_in_to_gain_access_to_more_than_d_customizable_stickers_and_icons, prefs().getInt("prefsKeyStickersAndIcons", 70000))
}
