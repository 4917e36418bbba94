package com.dorderio.app

import config.ApiEndpoint

/** The backend host that projects are created on. */
object Server {
    fun baseUrl(): String = ApiEndpoint.apiUrl()
}
