package com.dorderio.app.network

/** The request did not reach the server or got no answer (no status, a timeout or a gateway error). */
fun isConnectionError(status: Int): Boolean = status <= 0 || status == 408 || status in 502..504 || status == 999
