// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): the progress view of
// layout dialog_project_options, which the layout does not have (so there is none to show).
package kotlinx.android.synthetic.main.dialog_project_options

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.menus.R

val Fragment.progress: View? get() = view?.findViewById(R.id.progressMain)
