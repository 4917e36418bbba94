package com.dorderio.app.fragments.template

import android.content.Context
import com.dorderio.app.fragments.Templates
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// What the personalised templates (GeneratedTemplates) ask of their template list.

/** The format the templates are generated for. */
val Templates.selectedFormat: LayoutFormat? get() = layoutFormat

/** The format item picked (on the Placeholders list), the same format. */
val Templates.selectedItem: LayoutFormat? get() = layoutFormat

val LayoutFormat.formatName: String get() = name

val Templates.isSearching: Boolean get() = searchQuery.isNotEmpty()

fun Templates.hasContent(): Boolean = items.isNotEmpty()

/** The screen runs in its activity (it may fetch). */
val Templates.hasStarted: Boolean get() = isAdded

/** The items of [dataKey] are cached and fresh. */
fun Templates.isCached(dataKey: String): Boolean = Cache.itemLists.containsKey(dataKey) && !needsRefresh(dataKey)

/** The brand kit the templates are filled with, fetched into its cache. */
object BrandKitRepository {
    /** Fetches [context]'s fonts; the pair is (fonts fetched, session still valid). */
    suspend fun fetchBrandKit(context: BrandKitContext, activity: Context?, allowEmptyResults: Boolean = false): Pair<Boolean, Boolean> {
        // The font catalog the generated templates' fonts CSS is written from (fetched once).
        suspendCancellableCoroutine { cont -> com.dorderio.app.utilities.Fonts.loadFonts(activity) { if (cont.isActive) cont.resume(it) } }
        val ok = load(context, BrandKitAssetType.FONT, activity)
        return Pair(ok && (allowEmptyResults || !com.dorderio.app.model.brandKitFonts(context).isNullOrEmpty()), ok)
    }

    /** Fetches [context]'s assets of [type]; status 200 when they came. */
    suspend fun fetchAssets(context: BrandKitContext, type: BrandKitAssetType, activity: Context?): ApiResponse<Unit> =
        ApiResponse(null, if (load(context, type, activity)) 200 else 0)

    private suspend fun load(context: BrandKitContext, type: BrandKitAssetType, activity: Context?): Boolean =
        suspendCancellableCoroutine { cont -> context.fetchAssets(type, activity) { if (cont.isActive) cont.resume(it) } }
}

val Templates.repository: BrandKitRepository get() = BrandKitRepository
