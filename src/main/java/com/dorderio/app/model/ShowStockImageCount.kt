/*
 * Shared action that sets a TextView either to a plural stock-image count or, when
 * showsStockImageCount is false, to the Int it receives via setTextRes.
 */
package com.dorderio.app.model

import android.widget.TextView
import com.dorderio.app.utilities.stockImageMillions
import com.dorderio.app.utilities.showsStockImageCount
import com.dorderio.core.base.pluralOf
import com.dorderio.core.util.setTextRes
import com.dorderio.menus.R
import kotlin.jvm.internal.Lambda
import kotlin.math.max

class ShowStockImageCount private constructor() : Lambda<Unit>(2), (TextView, Int) -> Unit {
    companion object {
        val instance = ShowStockImageCount()
    }

    override fun invoke(view: TextView, value: Int) {
        if (showsStockImageCount())
            // max(1, ...) passes a quantity of at least 1, so a count of 0 or a negative count is
            // shown as 1.
            view.setText(pluralOf(R.plurals.p_use_d_million_stock_images, max(1, stockImageMillions())))
        else
            view.setTextRes(value)
    }
}
