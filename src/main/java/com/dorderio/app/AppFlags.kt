package com.dorderio.app

import com.dorderio.menus.BuildConfig
import config.ApiEndpoint

/** Whether this is a production build talking to the production server, and the API host. */
object AppFlags {
    val productionBuild: Boolean get() = !BuildConfig.DEBUG
    val productionServer: Boolean get() = ApiEndpoint.isProduction
    fun baseUrl(): String = ApiEndpoint.apiUrl()
}
