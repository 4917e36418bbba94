package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.activity.ToolbarActivity

/**
 * Picks a video on the device for the flow in "argMediaPickingFlow" (a video project's part, the
 * brand kit's videos) and posts it as "cmdMediaSelected", tagged with the caller's "item".
 */
class VideoPickerActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_VIDEO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK && uri != null) {
            val flow = MediaPickingFlow.values().firstOrNull { it.name == intent.getStringExtra("argMediaPickingFlow") } ?: MediaPickingFlow.VIDEO
            Event("cmdMediaSelected", media = Media().apply { path = uri.toString() }, mediaPickingFlow = flow)
                .apply { ctx = intent.getStringExtra("item") }.post()
        }
        finish()
    }

    companion object {
        const val REQUEST_VIDEO = 9201
    }
}
