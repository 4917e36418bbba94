// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout dialog_project_options.
package kotlinx.android.synthetic.main.dialog_project_options

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout

val Fragment.etProjectName: EditText get() = view!!.findViewById<EditText>(R.id.etProjectName)
val Fragment.tilName: TextInputLayout get() = view!!.findViewById<TextInputLayout>(R.id.tilName)
val Fragment.tvTitle: TextView get() = view!!.findViewById<TextView>(R.id.tvTitle)
/** The layout has no progress view, so there is none to show. */
val Fragment.progress: View? get() = view?.findViewById(R.id.progressMain)
