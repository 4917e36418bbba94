package com.dorderio.app.fragments.library

import com.dorderio.app.model.Cache

/**
 * The kinds of brand-kit assets, with their endpoint under the user's or the company's brand kit
 * ([path], [endpoint]). [typeName] is the name the analytics keys and the server use.
 */
enum class BrandKitAssetType(val segment: String) {
    COLOR("colors"),
    PALETTE("palettes"),
    LOGO("logos"),
    IMAGE("images"),
    ICON("icons"),
    FONT("fonts"),
    TEXT("texts"),
    CONTENT("contents"),
    FOLDER("folders"),
    VIDEO("videos");

    val typeName: String get() = name.lowercase()

    /** "brand/companies/{company}/{endpoint}" for a company kit, "brand/users/{user}/{endpoint}" otherwise */
    fun path(company: Boolean): String = apiPath(if (company) BrandKitContext.COMPANY_ASSETS else BrandKitContext.USER_ASSETS)

    fun apiPath(selector: BrandKitContext): String = endpoint(selector.scope())

    /** The endpoint in the company's kit or the user's */
    fun endpoint(company: Boolean): String = path(company)

    /** The endpoint in the kit of the company or user [contextId] */
    fun path(contextId: Long): String =
        endpoint(if (contextId == Cache.companyId && contextId != 0L) "brand/companies/$contextId" else "brand/users/$contextId")

    /** The endpoint under [scope] ("brand/companies/{id}" or "brand/users/{id}") */
    fun endpoint(scope: String): String = "$scope/$segment"
}
