/*
 * A dialog callback that ignores its dialog and does nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object DesignEditorActivityShowCancelUploadDialogNoOp : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
    }
}
