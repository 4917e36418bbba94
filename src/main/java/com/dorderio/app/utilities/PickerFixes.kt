package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event

/** What the server's configuration offers the media pickers. */
object PickerConfig {
    /** Stock images are searched when the server names a search provider ("search.provider"). */
    fun isStockAvailable(): Boolean = !Dorderio.config?.optJSONObject("search")?.optString("provider").isNullOrEmpty()
}

/** "cmdMediaSelected" (data: the picked Uri or its address) ends the picker with it as the result. */
fun handlePickerEvent(activity: Activity, event: Event) {
    if (event.name != "cmdMediaSelected" || activity.isFinishing) return
    val uri = when (val picked = event.data) {
        is Uri -> picked
        is String -> Uri.parse(picked)
        else -> return
    }
    activity.setResult(Activity.RESULT_OK, Intent().setData(uri).putExtra("argMediaPickingFlow", event.flow?.name))
    activity.finish()
}
