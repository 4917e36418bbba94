package com.dorderio.app.fragments.library

/** Notes whether the catalog family is in the kit of [context] */
fun com.dorderio.app.model.FontFamily.setAddedToBrandKit(context: BrandKitContext, added: Boolean) =
    com.dorderio.app.utilities.Fonts.setAddedToBrandKit(this, context, added)
