package com.dorderio.core.base

import android.view.View
import com.google.android.material.appbar.AppBarLayout

/** The UI-thread helpers under the name the callers use (UiKt.postDelayed ...). */
object UiKt {
    @JvmStatic fun runDelayed(delayMillis: Long, action: () -> Unit) = com.dorderio.core.base.runDelayed(delayMillis, action)
    @JvmStatic fun postDelayed(delayMillis: Long, action: () -> Unit) = com.dorderio.core.base.runDelayed(delayMillis, action)
    @JvmStatic fun post(action: () -> Unit) = runLater(action)
    @JvmStatic fun runOnUi(action: () -> Unit) = onUiThread(action)
}

/** dp conversions under the name the callers use. */
object EnvironmentKt {
    @JvmStatic fun dpToPx(dp: Int): Int = com.dorderio.core.base.dpToPx(dp)
    @JvmStatic fun dpToPxFloat(dp: Int): Float = com.dorderio.core.base.dpToPx(dp.toFloat())
}

/** Raises (or flattens) an app bar: [lifted] gives it its elevation; [mode] 1 keeps it flat when not lifted. */
fun adjustElevation(appBar: AppBarLayout?, lifted: Boolean, mode: Int) {
    appBar ?: return
    appBar.elevation = if (lifted || mode == 0) dpToPx(4f) else 0f
}
