/*
 * Dialog callback for the cancel choice of a local deletion; it performs no action.
 */
package com.dorderio.app.model

import android.content.DialogInterface

object DeleteProjectLocalCancel : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // Do nothing
    }
}
