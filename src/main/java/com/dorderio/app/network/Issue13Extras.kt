package com.dorderio.app.network

/** The HTTP clients FirestarterK calls go through, as one pool. */
object ClientPool {
    /** Cancels every queued and running call (e.g. before the editor retries a failed save). */
    fun cancelAll() {
        FirestarterK.client.dispatcher.cancelAll()
        FirestarterK.longClient.dispatcher.cancelAll()
    }
}
