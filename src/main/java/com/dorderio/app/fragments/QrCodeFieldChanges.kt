package com.dorderio.app.fragments

import android.widget.EditText
import com.dorderio.app.viewmodel.qrcode.QrViewActions
import com.dorderio.app.viewmodel.qrcode.QrViewTextField
import com.dorderio.core.util.textString
import kotlinx.coroutines.delay

private suspend fun QrCode.fieldChangedAfterDelay(expectedText: String, editText: EditText, key: QrViewTextField, s: CharSequence) {
    // 300 ms debounce: any edit made within this window makes the check below fail, so only the
    // last edit is reported.
    delay(300L)

    // Only report the change if the user hasn't typed anything else in the meantime
    if (expectedText == editText.textString())
        viewModel.send(QrViewActions.FieldChanged(key, s.toString()))
}
