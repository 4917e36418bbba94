/*
 * Positive button handler of a delete dialog that deletes the project.
 */
package com.dorderio.app.model

import android.content.DialogInterface

class ConfirmDeleteYes(
    val outer: ConfirmDeleteCallback
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = outer.project.delete(outer.activity)
}
