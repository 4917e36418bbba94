package com.dorderio.app

import com.dorderio.app.model.Event

// Small helpers of the main screens (home tools, format creation).

/** Posts the command named by this string on the event bus. */
fun String.postEvent() = Event(this).post()

/** Analytics parameters from alternating keys and values ("size", "100x100px"). */
fun analyticsParams(vararg keysAndValues: Any?): EventParams = EventParams().apply {
    keysAndValues.toList().chunked(2).forEach { put(it[0].toString(), it.getOrNull(1)) }
}

/** Tells the open screens (and the analytics listeners on the bus) that [command] happened. */
fun sendCommand(command: String) = Event(command).post()
