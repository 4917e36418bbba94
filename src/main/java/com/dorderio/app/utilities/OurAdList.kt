package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.menus.R
import models.OurAd

/**
 * A list that shows the app's own ads ([OurAd], from the server configuration's "our_ads")
 * between its items for users who see ads: the first at [getAdStartPosition], then every
 * [getAdInitialPosition] items.
 */
interface OurAdList<T> {

    /** The list position an ad item was placed at; -1 for other items. */
    val T.adPosition: Int

    fun canShowAds(): Boolean = !isSignedIn() && !isAdFree()

    fun isAdsEnabled(): Boolean = true

    /** Items between two ads. */
    fun getAdInitialPosition(): Int = 10

    /** Position of the first ad. */
    fun getAdStartPosition(): Int = getAdInitialPosition()

    fun createAd(position: Int, ad: OurAd): T

    fun getAdData(item: T): OurAd?

    fun isAdAt(position: Int): Boolean

    fun isAdViewType(viewType: Int): Boolean = viewType == AD_VIEW_TYPE

    /** The items with ads put in between (none when ads are off); [refresh] starts the ad rotation over. */
    fun Collection<T>.withAdsAdd(refresh: Boolean): Collection<T> {
        val ads = ourAds()
        if (ads.isEmpty() || !canShowAds() || !isAdsEnabled()) return this
        if (refresh) adRotation = 0
        val result = ArrayList<T>(size + size / 5)
        var next = getAdStartPosition()
        for (item in this) {
            if (result.size == next) {
                result.add(createAd(result.size, ads[adRotation++ % ads.size]))
                next += getAdInitialPosition().coerceAtLeast(1) + 1
            }
            result.add(item)
        }
        return result
    }

    /** Ads switched on or off: the list shows its items again. */
    fun onEventMainThread(event: Event) {
        if (event.name == "cmdAdsChanged") (this as? RecyclerFragment<*>)?.reloadItems()
    }

    /** The row of an ad: [adView] is its image. */
    open class AdViewHolder<T>(fragment: RecyclerFragment<T>, v: View) : RecyclerViewHolder<T>(fragment.recycler, v, true) {
        val adView: View = v.findViewById(R.id.ivTemplate) ?: v
    }

    companion object {
        const val AD_VIEW_TYPE = 100
        private var adRotation = 0

        fun ourAds(): List<OurAd> {
            val array = Dorderio.config?.optJSONArray("our_ads") ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .map { OurAd(it.optString("id"), it.optString("title"), it.optString("image_url"), it.optString("url")) }
        }

        /** Whether [fragment]'s list may show ads (signed-out users without the ad-free option). */
        fun canShowIn(fragment: Fragment): Boolean = fragment.isAdded && !isSignedIn() && !isAdFree()
    }
}
