package com.dorderio.app.fragments.library

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Asset
import org.json.JSONObject

/** The body sent when an element is created or moved: its fields as the brand endpoints read them. */
fun Asset.toJson(): JSONObject = JSONObject().apply {
    if (id != 0L) put("id", id)
    put("type", type)
    name?.let { put("name", it) }
    url?.let { put("url", it) }
    mediaId?.let { put("media_id", it) }
    if (folderId != 0L) put("folder_id", folderId)
    if (parentId != 0L) put("parent_id", parentId)
    if (!orderUnknown) put("order", order)
    (this@toJson as? brandkit.BrandKitColor)?.let { put("hex", it.hex).put("palette_id", it.paletteId) }
    (this@toJson as? brandkit.Text)?.let { text ->
        put("content", text.content)
        text.color?.let { put("color", String.format("#%06X", 0xFFFFFF and it.toArgb())) }
        text.settings?.let { put("settings", JSONObject().put("font_family", it.fontStyle.family.name).put("font_style", it.fontStyle.style).put("font_size", it.fontSize.toDouble())) }
    }
}

/** Tablets (smallest width 600dp and up) get wider cells and larger pages. */
val Fragment.isLargeScreen: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600

/** Haptic feedback of [type] (HapticFeedbackConstants) on this fragment's view. */
fun Fragment.hapticFeedback(type: Int) { view?.performHapticFeedback(type) }
