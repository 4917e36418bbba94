package listeners

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * The name field of a list row: when it loses focus, the keyboard closes and the name typed
 * (trimmed, on one line unless [multiline]) is handed to [onNameChanged].
 */
class NameFocusListener(
    private val fragment: Fragment,
    private val holder: RecyclerView.ViewHolder,
    private val field: EditText,
    private val multiline: Boolean,
    private val onNameChanged: (String) -> Unit
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus || !fragment.isAdded) return
        (field.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(field.windowToken, 0)
        val text = field.text.toString().let { if (multiline) it else it.replace("\n", " ") }.trim()
        onNameChanged(text)
    }
}
