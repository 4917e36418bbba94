package com.dorderio.app.activity

import com.dorderio.app.utilities.copyPickedToCache
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media

/**
 * Picks a video on the device (the system picker) for a flow ("argMediaPickingFlow": the brand
 * kit's videos, or a video design), and reports it as cmdMediaSelected with the kit context
 * ("argBrandKitContext", an ordinal) and the asker's id ("item") before closing.
 */
class VideoPickerActivity : AppCompatActivity() {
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
            val flow = intent.getStringExtra("argMediaPickingFlow")?.let { name -> MediaPickingFlow.values().firstOrNull { it.name == name } }
            val context = intent.getIntExtra("argBrandKitContext", -1).takeIf { it >= 0 }?.let { BrandKitContext.values()[it] }
            // The uploader reads a file: the picked video is copied into the cache
            val media = Media(Media.typeFile).apply { path = copyPickedToCache(uri).path }
            Event("cmdMediaSelected", data = context, media = media, flow = flow).apply { ctx = intent.getStringExtra("item") }.post()
        }
        finish()
    }

    private companion object {
        const val REQUEST_VIDEO = 9110
    }
}
