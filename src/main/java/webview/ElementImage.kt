package webview

import android.webkit.WebView
import web.evaluateScript

/** Sets the image of editor element [elementId] (or "background") from [json] (base_64 / source params). */
fun WebView.setElementImage(elementId: String, json: String) =
    evaluateScript("AppBridge.editor.call('set_image', '$elementId', $json)")
