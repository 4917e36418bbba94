package com.dorderio.app.fragments.tour

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import assets.AssetItem
import brandkit.BrandKitColor
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Asset
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.cacheContent
import com.dorderio.app.model.cachedColors
import com.dorderio.app.model.cachedContent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toBody
import com.dorderio.core.base.resourceByName
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.changeVisibility
import com.dorderio.core.util.createIntent
import org.json.JSONObject

/**
 * A set-up dialog that gives brand-kit assets to placeholders: [names] pairs each placeholder key
 * with the view (a row, R.id...) that shows its asset ([setValue]) and picks a new one ([onClick]).
 * A placeholder points at its asset through a CONTENT entry {key, asset_id} of [brandKitContext];
 * [addAsset] stores a new asset then assigns it, [assignAsset] points the key at an asset.
 * The layout is the one named after [dialogScreen] (e.g. setup_placeholders_colors).
 */
abstract class PlaceholderAssetSetup<T : Asset>(private val keys: List<String>?, private vararg val names: Pair<String, Int>) : DialogScreenFragment() {
    abstract val dialogScreen: DialogScreen

    /** The brand kit the placeholders belong to (the "argBrandKitContext" argument, else the user's or company's). */
    val brandKitContext: BrandKitContext
        get() = arguments?.getInt("argBrandKitContext", -1)?.takeIf { it >= 0 }?.let { BrandKitContext.values()[it] }
            ?: BrandKitContext.defaultPlaceholderContext()

    /** The key whose row was tapped last. */
    var placeholderKey: String = ""

    override fun layoutId(): Int = dialogScreen.name.lowercase().resourceByName("layout")

    open fun releaseResources() {}

    /** The colour text shown for [brandKitAsset], if it is a colour. */
    open fun getColorValue(brandKitAsset: Asset?): String? = (brandKitAsset as? BrandKitColor)?.hexCode

    abstract fun ViewGroup.onClick(key: String, brandKitAsset: T?)

    abstract fun ViewGroup.setValue(key: String, brandKitAsset: T?)

    fun progressView(): View? = progressView

    fun showError() = com.dorderio.app.utilities.showError(lifecycleActivity)

    inline fun <reified A : Activity> startActivity(vararg extras: Pair<String, Any?>) =
        startActivity(requireContext().createIntent(A::class.java, *extras))

    inline fun <reified A : Activity> startActivityForResult(requestCode: Int, vararg extras: Pair<String, Any?>) =
        startActivityForResult(requireContext().createIntent(A::class.java, *extras), requestCode)

    /** The asset the placeholder [key] points at, if the kit's lists are loaded and it has one. */
    @Suppress("UNCHECKED_CAST")
    fun assetFor(key: String): T? {
        val entry = brandKitContext.contentFor(key) ?: return null
        return (cachedColors(brandKitContext)?.firstOrNull { it.id == entry.assetId }
            ?: brandKitContents(brandKitContext)?.firstOrNull { it.id == entry.assetId && it !is AssetItem }) as? T
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        showValues()
        for ((key, id) in names) {
            val row = view?.findViewById<ViewGroup>(id) ?: continue
            row.setOnClickListener {
                placeholderKey = key
                row.onClick(key, assetFor(key))
            }
        }
        var pending = 2
        val done: (Boolean) -> Unit = { if (--pending == 0) { progressView()?.changeVisibility(View.GONE); showValues() } }
        progressView()?.changeVisibility(View.VISIBLE)
        brandKitContext.loadAssets(BrandKitAssetType.CONTENT, lifecycleActivity, done)
        brandKitContext.loadAssets(BrandKitAssetType.COLOR, lifecycleActivity, done)
    }

    private fun showValues() {
        for ((key, id) in names) view?.findViewById<ViewGroup>(id)?.setValue(key, assetFor(key))
    }

    /** Stores the new [asset] in the kit, then points [key] at it. */
    fun addAsset(asset: T, key: String) {
        val type = BrandKitAssetType.valueOf(asset.type)
        val json = (asset as? BrandKitColor)?.toJson()?.apply { remove("id") }
            ?: JSONObject().put("type", asset.type).put("name", asset.name).put("url", asset.url)
        progressView()?.changeVisibility(View.VISIBLE)
        FirestarterK<Any?>(lifecycleActivity, type.endpoint(brandKitContext.scope()), json.toBody(), brandKitContext.authToken()) { result ->
            val stored = result.data as? JSONObject
            if (stored == null) {
                progressView()?.changeVisibility(View.GONE)
                showError()
            } else {
                asset.id = stored.optLong("id")
                if (asset is BrandKitColor) cachedColors(brandKitContext)?.add(asset)
                assignAsset(asset, key)
            }
        }
    }

    /** Points the placeholder [key] at [asset] (its CONTENT entry is made or changed). */
    fun assignAsset(asset: T, key: String) {
        val entry = brandKitContext.contentFor(key)
        val endpoint = BrandKitAssetType.CONTENT.endpoint(brandKitContext.scope()) + (entry?.let { "/${it.id}" } ?: "")
        val body = JSONObject().put("type", "CONTENT").put("key", key).put("asset_id", asset.id)
        progressView()?.changeVisibility(View.VISIBLE)
        FirestarterK<Any?>(lifecycleActivity, endpoint, body.toBody(), brandKitContext.authToken(), method = if (entry == null) MethodType.POST else MethodType.PATCH) { result ->
            progressView()?.changeVisibility(View.GONE)
            val stored = result.data as? JSONObject
            if (stored == null) showError()
            else {
                val contents = cachedContent(brandKitContext) ?: mutableListOf<Asset>().also { cacheContent(brandKitContext, it) }
                contents.removeAll { it is AssetItem && it.key == key }
                contents += AssetItem(stored)
                showValues()
            }
        }
    }
}
