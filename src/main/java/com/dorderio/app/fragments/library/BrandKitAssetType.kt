package com.dorderio.app.fragments.library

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

    fun apiPath(selector: BrandKitContext): String = endpoint(selector.api())

    /** The endpoint under [scope] ("brand/companies/{id}" or "brand/users/{id}") */
    fun endpoint(scope: String): String = "$scope/$segment"
}
