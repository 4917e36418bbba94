package f0

import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity

/** Back from a picker: the keyboard goes and the host's expanded search (toolbar action view) closes. */
fun Fragment.closeDialogAndMainMenuSearch() {
    activity?.currentFocus?.let { v ->
        (v.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager)
            ?.hideSoftInputFromWindow(v.windowToken, 0)
    }
    (activity as? ToolbarActivity)?.toolbar?.collapseActionView()
}
