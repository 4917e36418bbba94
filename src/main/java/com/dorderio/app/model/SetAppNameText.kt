/*
 * Shared two-argument action that fills a TextView with the result of formatStringOf, given the
 * received Int and the looked-up app_name_full string as its two arguments.
 */
package com.dorderio.app.model

import android.widget.TextView
import com.dorderio.core.base.formatStringOf
import com.dorderio.core.base.stringOf
import com.dorderio.menus.R
import kotlin.jvm.internal.Lambda

class SetAppNameText private constructor() : Lambda<Unit>(2), (TextView, Int) -> Unit {
    companion object {
        val instance = SetAppNameText()
    }

    override fun invoke(tv: TextView, tier: Int) {
        tv.text = formatStringOf(tier, stringOf(R.string.app_name_full))
    }
}
