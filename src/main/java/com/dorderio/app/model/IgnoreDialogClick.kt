/*
 * Dialog click handler that does nothing, e.g. for a dismiss button.
 */
package com.dorderio.app.model

import android.content.DialogInterface

object IgnoreDialogClick : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
