/*
 * Cancel handler with an empty body, so pressing cancel triggers no further action.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object SaveAndExitCancelAction : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
    }
}
