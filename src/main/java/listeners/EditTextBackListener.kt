package listeners

import com.dorderio.app.widget.EditTextWithOnBack

/** Closing the keyboard with Back ends editing the field (its focus listener then commits it) */
class EditTextBackListener(private val field: EditTextWithOnBack) : EditTextWithOnBack.OnImeBackListener {
    override fun onImeBack(field: EditTextWithOnBack, text: String) {
        this.field.clearFocus()
    }
}
