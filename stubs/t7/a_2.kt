// Stand-in for the Maoni feedback handler (org.rm3l.maoni Validator + UiListener + Listener) under its R8 name
// t7.a_2: a(view) validates the form, b(view, state) sets up the form's views, c(feedback) sends and returns
// whether the screen may close, onDismiss() runs when the screen is left without sending.
package t7

import android.os.Bundle
import android.view.View

interface a_2 {
    fun a(view: View): Boolean

    fun b(view: View, bundle: Bundle?)

    fun c(debugData: u7.a_2): Boolean

    fun onDismiss()
}
