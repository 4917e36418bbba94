package extensions

import android.graphics.Color
import android.webkit.WebView

/** Sets a web view up to show a local grid SVG: files allowed, no scrolling, transparent. */
fun WebView.setup() {
    settings.allowFileAccess = true
    settings.loadWithOverviewMode = true
    settings.useWideViewPort = true
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    setBackgroundColor(Color.TRANSPARENT)
}
