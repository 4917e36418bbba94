package com.dorderio.app.activity.main

import com.dorderio.app.network.ClientPool
import com.dorderio.app.network.FirestarterK
import pages.Page

// Members the editor's helpers read on library and model classes.

/** When the page was last modified, in seconds (set when the editor saved it). */
var Page.modifiedAt: Long
    get() = lastModified
    set(value) {
        lastModified = value
    }

/** The pool of FirestarterK's HTTP clients (a failed save cancels what is still running). */
val FirestarterK.Companion.clientPool: ClientPool get() = ClientPool
