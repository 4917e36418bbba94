/*
 * Toasts that the selected file seems missing, used when the resized photo file is absent.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toast
import com.dorderio.menus.R

internal object DesignEditorActivityShowMissingFileToast : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.toast(R.string.the_selected_file_seems_to_be_missing)
    }
}
