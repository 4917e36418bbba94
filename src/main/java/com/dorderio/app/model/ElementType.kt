package com.dorderio.app.model

/**
 * The kinds of editor elements, named as the web editor names them. Backgrounds, guides and
 * the like can't be picked on the canvas or in the layer list.
 */
@Suppress("EnumEntryName")
enum class ElementType(val isSelectable: Boolean = true) {
    background(false),
    text,
    image,
    sticker,
    shape,
    group,
    logo,
    video,
    placeholder,
    grid(false),
    guide(false)
}
