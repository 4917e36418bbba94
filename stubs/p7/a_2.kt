// Stand-in for org.jetbrains.anko.AlertBuilder under its R8 name p7.a_2: a = positiveButton(Int), c = negativeButton(Int).
package p7

import android.content.DialogInterface

interface a_2<out D : DialogInterface> {
    fun a(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun c(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
}
