package common

import android.view.View
import android.view.ViewGroup

/** Lets the children of this container be placed freely (bubbles): no clipping at its edges. */
fun View.setUpLayout() {
    (this as? ViewGroup)?.apply {
        clipChildren = false
        clipToPadding = false
    }
}
