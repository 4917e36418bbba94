package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media

/** What the server's configuration offers the media pickers. */
object PickerConfig {
    /** Stock images are searched when the server names a search provider ("search.provider"). */
    fun isStockAvailable(): Boolean = !Dorderio.config?.optJSONObject("search")?.optString("provider").isNullOrEmpty()
}

/** "cmdMediaSelected" (data: the picked Uri or its address; or only the medium, a stock one) ends the picker with it as the result. */
fun handlePickerEvent(activity: Activity, event: Event) {
    if (event.name != "cmdMediaSelected" || activity.isFinishing) return
    // A pick made in another open picker (for another flow) is not this picker's answer
    if (event.flow != null && activity is com.dorderio.app.activity.MediaPickerActivity && event.flow != activity.mediaPickingFlow) return
    val uri = when (val picked = event.data) {
        is Uri -> picked
        is String -> Uri.parse(picked)
        null -> event.media?.url?.let(Uri::parse) ?: return
        else -> return
    }
    // A device file picked for a brand kit (e.g. a placeholder's image): the kit's screens take a copy of the file as media.
    // It stays on the bus (sticky) for a kit list that is stopped behind the picker and takes it when it starts again.
    if (event.data != null) activity.intent.getIntExtra("argBrandKitContext", -1).takeIf { it >= 0 }?.let { kit ->
        val file = activity.copyPickedToCache(uri)
        Event("cmdMediaSelected", data = BrandKitContext.values()[kit], media = Media().apply { path = file.path }, flow = event.flow, pinned = true).post()
    }
    activity.setResult(Activity.RESULT_OK, Intent().setData(uri).putExtra("argMediaPickingFlow", event.flow?.name))
    activity.finish()
}

/** A copy of the picked file [uri] in the cache (the uploader reads files); throws when it can't be read. */
fun android.content.Context.copyPickedToCache(uri: Uri): java.io.File =
    java.io.File(cacheDir, "picked-${System.currentTimeMillis()}").also { file ->
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }
