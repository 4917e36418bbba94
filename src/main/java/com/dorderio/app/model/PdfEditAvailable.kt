/*
 * Shared zero-argument predicate that returns the current result of canEditPdf, evaluated afresh
 * on each call.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.canEditPdf
import kotlin.jvm.internal.Lambda

class PdfEditAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = PdfEditAvailable()
    }

    override fun invoke() = canEditPdf()
}
