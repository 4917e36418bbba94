package com.dorderio.app.utilities.test

import android.view.View

// Call form of TestKey that the brand-kit screens (issue 15) use.

/** Keys a view that belongs to one named item (a palette, a font family): "key:name" */
fun TestKey.set(view: View?, name: String?) {
    view?.contentDescription = "$key:$name"
}
