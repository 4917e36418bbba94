package com.dorderio.app

/** Parameters of an analytics event: a map built from key/value pairs. */
class EventParams() : HashMap<String, Any?>() {
    constructor(key: String, value: Any?) : this() {
        put(key, value)
    }

    companion object {
        @JvmStatic
        fun of(key: String, value: Any?) = EventParams(key, value)
    }
}
