/*
 * Dialog callback that ignores its argument and does nothing.
 */
package com.dorderio.app

import android.content.DialogInterface

class LandingOnCreate14Dismiss : (DialogInterface) -> Unit {
    override fun invoke(di: DialogInterface) {}
}
