package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import java.util.concurrent.ConcurrentHashMap
import assets.BrandKitFolder
import brandkit.BrandKitColor
import brandkit.Logo
import brandkit.Text

/**
 * What is cached of one brand kit. A null list was not fetched yet; an empty one was fetched
 * and is empty. Folder contents and the text and logo lists are kept by folder id (0 is the root).
 */
class BrandKitCache {
    var colors: MutableList<BrandKitColor>? = null
    var palettes: MutableList<BrandKitPalette>? = null
    var fonts: MutableList<BrandKitFont>? = null
    var fontFamilies: List<FontFamily>? = null
    var contents: MutableList<Asset>? = null
    val folderContents: MutableMap<Long, MutableList<BrandKitFolder>> = ConcurrentHashMap()
    val texts: MutableMap<Long, List<Text>> = ConcurrentHashMap()
    val logos: MutableMap<Long, List<Logo>> = ConcurrentHashMap()
}

/** The kit's cache; a kit of the editor or the library shares the cache of the same owner */
fun brandKitCache(context: BrandKitContext): BrandKitCache =
    Cache.brandKits.getOrPut(if (context.isCompany) BrandKitContext.COMPANY_ASSETS else BrandKitContext.USER_ASSETS) { BrandKitCache() }

fun cachedColors(context: BrandKitContext): MutableList<BrandKitColor>? = brandKitCache(context).colors

/** Stores the kit's own colours (a null list forgets them) */
fun cacheColors(context: BrandKitContext, list: List<BrandKitColor>?) {
    brandKitCache(context).colors = list?.toMutableList()
}

fun cachedPalettes(context: BrandKitContext): MutableList<BrandKitPalette>? = brandKitCache(context).palettes

fun cachePalettes(context: BrandKitContext, list: List<BrandKitPalette>?) {
    brandKitCache(context).palettes = list?.toMutableList()
}

/**
 * The rows of the palettes for the colour list: for each palette a "SECTION" row (named after the
 * palette) followed by its colours. Managers also get an "ADD" row in a palette that has room
 * (fewer than six colours).
 */
fun paletteItems(palettes: List<BrandKitPalette>, canManage: Boolean): List<BrandKitColor> {
    val rows = mutableListOf<BrandKitColor>()
    for (palette in palettes) {
        rows.add(BrandKitColor("SECTION").apply {
            id = palette.id
            name = palette.name
            paletteId = palette.id
        })
        rows.addAll(palette.colors.onEach { it.paletteId = palette.id })
        if (canManage && palette.colors.size < 6)
            rows.add(BrandKitColor("ADD").apply { paletteId = palette.id })
    }
    return rows
}

fun brandKitFonts(context: BrandKitContext): MutableList<BrandKitFont>? = brandKitCache(context).fonts

val BrandKitContext.brandKitFonts: MutableList<BrandKitFont>?
    @JvmName("brandKitFontsOf") get() = brandKitFonts(this)

fun getBrandKitFonts(context: BrandKitContext): MutableList<BrandKitFont>? = brandKitCache(context).fonts

/** Stores the kit's fonts; the families are worked out again from them when next asked for */
fun setBrandKitFonts(context: BrandKitContext, items: List<BrandKitFont>?) {
    brandKitCache(context).fonts = items?.toMutableList()
    brandKitCache(context).fontFamilies = null
}

fun BrandKitContext.saveFonts(fonts: List<BrandKitFont>?) = setBrandKitFonts(this, fonts)

fun setBrandKitFontFamilies(context: BrandKitContext, families: List<FontFamily>?) {
    brandKitCache(context).fontFamilies = families
}

/** The kit's font families: those stored, else one per font family with the file of each style */
fun brandKitFamilies(context: BrandKitContext): List<FontFamily>? {
    val cache = brandKitCache(context)
    cache.fontFamilies?.let { return it }
    val fonts = cache.fonts ?: return null
    return fonts.groupBy { it.family }.map { (family, list) ->
        val files = linkedMapOf<String, String>()
        list.forEach { font -> font.styles.forEach { files[it.name] = it.url } }
        FontFamily(family, files)
    }.also { cache.fontFamilies = it }
}

/** The kit's contents (the assets generated templates are filled with) */
fun brandKitContents(context: BrandKitContext): List<Asset>? = brandKitCache(context).contents

fun cachedContent(context: BrandKitContext): MutableList<Asset>? = brandKitCache(context).contents

fun cacheContent(context: BrandKitContext, list: List<Asset>?) {
    brandKitCache(context).contents = list?.toMutableList()
}

/** Sub-folders by parent folder id */
fun folderContents(context: BrandKitContext): MutableMap<Long, MutableList<BrandKitFolder>> = brandKitCache(context).folderContents

val BrandKitContext.textCache: MutableMap<Long, List<Text>>
    get() = brandKitCache(this).texts

val BrandKitContext.logoCache: MutableMap<Long, List<Logo>>
    get() = brandKitCache(this).logos
