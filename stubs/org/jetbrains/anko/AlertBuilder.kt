// Stand-in for org.jetbrains.anko (AlertBuilder, AndroidAlertBuilder, alert, okButton, cancelButton): builds and shows an android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * Declares only these members, while Anko's interface also has icon, custom title, neutral button
 * and item-list members.
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var title: CharSequence
    var titleResource: Int
    var message: CharSequence
    var messageResource: Int
    var customView: View
    var isCancelable: Boolean

    fun onCancelled(handler: (DialogInterface) -> Unit)
    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun build(): D
    fun show(): D
}

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    // Reading this or any other property of this builder compiles and throws
    // UnsupportedOperationException at run time, while Anko marks these getters deprecated at
    // error level, so such a read fails to compile there.
    override var title: CharSequence
        get() = noGetter()
        set(value) { builder.setTitle(value) }
    override var titleResource: Int
        get() = noGetter()
        set(value) { builder.setTitle(value) }
    override var message: CharSequence
        get() = noGetter()
        set(value) { builder.setMessage(value) }
    override var messageResource: Int
        get() = noGetter()
        set(value) { builder.setMessage(value) }
    override var customView: View
        get() = noGetter()
        set(value) { builder.setView(value) }
    override var isCancelable: Boolean
        get() = noGetter()
        set(value) { builder.setCancelable(value) }

    override fun onCancelled(handler: (DialogInterface) -> Unit) { builder.setOnCancelListener(handler) }
    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) { builder.setPositiveButton(buttonText) { d, _ -> onClicked(d) } }
    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) { builder.setPositiveButton(buttonTextResource) { d, _ -> onClicked(d) } }
    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) { builder.setNegativeButton(buttonText) { d, _ -> onClicked(d) } }
    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) { builder.setNegativeButton(buttonTextResource) { d, _ -> onClicked(d) } }
    override fun build(): AlertDialog = builder.create()
    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this).apply {
        if (title != null) this.title = title
        this.message = message
        if (init != null) init()
    }

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this).apply {
        if (title != null) titleResource = title
        messageResource = message
        if (init != null) init()
    }

fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.cancelButton(handler: (dialog: DialogInterface) -> Unit) = negativeButton(android.R.string.cancel, handler)
