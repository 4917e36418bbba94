package com.dorderio.app.utilities.test

import android.os.Build
import android.view.MenuItem
import android.view.View

/** A test key: the content description a UI test finds a view, a menu item or a dialog button by. */
open class TestKey(val key: String) {
    fun set(view: View?) {
        view?.contentDescription = key
    }

    /** The key of one keyed item of a list ([name]: the item's name). */
    fun set(view: View?, name: String?) { view?.contentDescription = "$key.$name" }

    /** The key of the keyed item [name] (a page's tab, say). */
    fun key(name: String?) = "$key.$name"

    fun set(item: MenuItem?) {
        if (Build.VERSION.SDK_INT >= 26) item?.contentDescription = key
    }

    override fun toString() = key
}

/** Removes a view's test key (a recycled cell that no longer shows a keyed item). */
fun View.resetTestKey() {
    contentDescription = null
}
