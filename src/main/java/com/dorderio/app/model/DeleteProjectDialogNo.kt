/*
 * Dialog callback for the negative choice; it performs no action.
 */
package com.dorderio.app.model

import android.content.DialogInterface

object DeleteProjectDialogNo : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // Do nothing
    }
}
