/*
 * Shared single-argument action that passes its Context and the string IMAGES to
 * RedirectTarget.TAB.open on each invocation.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.RedirectTarget
import kotlin.jvm.internal.Lambda

class OpenImagesTab private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = OpenImagesTab()
    }

    override fun invoke(ctx: Context) {
        RedirectTarget.TAB.open(ctx, "IMAGES")
    }
}
