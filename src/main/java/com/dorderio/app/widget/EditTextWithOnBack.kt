package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/** A text field that tells a listener when the keyboard is closed with Back while it is edited */
class EditTextWithOnBack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {

    fun interface OnImeBackListener {
        fun onImeBack(field: EditTextWithOnBack, text: String)
    }

    private var onImeBack: OnImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnImeBackListener?) {
        onImeBack = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
            onImeBack?.onImeBack(this, text.toString())
        return super.onKeyPreIme(keyCode, event)
    }
}
