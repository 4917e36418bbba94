/*
 * Shows a toast on the activity with the terrible_failure and please_try_again_soon strings on
 * separate lines.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.core.base.resString as getString

class SafeEditorCallToastAction(private val outer: SafeEditorCallResultHandler) : Function0<Unit> {
    override fun invoke() {
        toast(outer.outer.activity, "${getString(R.string.terrible_failure)}\n${getString(R.string.please_try_again_soon)}")
    }
}
