package showcase

import android.graphics.Rect

/** What a one-time hint points at: its [title] and [description], over [bounds] (the screen area). */
class ShowcaseTarget(val title: String, val description: String?) {
    var bounds: Rect? = null
}
