/*
 * Shared two-argument action that sets a TextView's text by handing the Int it receives to
 * setTextRes unchanged.
 */
package com.dorderio.app.model

import android.widget.TextView
import com.dorderio.core.util.setTextRes
import kotlin.jvm.internal.Lambda

class ApplyLabel private constructor() : Lambda<Unit>(2), (TextView, Int) -> Unit {
    companion object {
        val instance = ApplyLabel()
    }

    override fun invoke(view: TextView, value: Int) {
        view.setTextRes(value)
    }
}
