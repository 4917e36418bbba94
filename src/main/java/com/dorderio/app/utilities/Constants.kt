package com.dorderio.app.utilities

import com.dorderio.menus.R
import com.dorderio.core.base.resString

/** Fixed names, links and counts the screens show. */
object Constants {
    const val APP_NAME = "Dorderio"
    const val PRODUCT = "Dorderio"

    /** Custom marketing materials a business plan includes (shown as a count). */
    const val marketingMaterialsCount = 100
    const val EDITOR_TITLE = marketingMaterialsCount

    /** Team members a business plan includes. */
    const val teamMembersCount = 5
    const val TEAM_MEMBERS = teamMembersCount

    /** Millions of stock videos a business plan includes. */
    const val VIDEOS_TITLE = 1

    val appName: String get() = APP_NAME
    val product: App get() = App.THIS

    const val termsUrl = "https://www.dorderio.example/terms"
    const val privacyUrl = "https://www.dorderio.example/privacy"

    /** Business subscription products, monthly and yearly. */
    val businessSkus = listOf(ProductIds.businessMonthly, ProductIds.businessAnnual)

    @JvmStatic
    fun websiteUrl(): String = "https://www.dorderio.example/"

    /** The name support signs with. */
    @JvmStatic
    fun contactName(): String = resString(R.string.app_name)
}
