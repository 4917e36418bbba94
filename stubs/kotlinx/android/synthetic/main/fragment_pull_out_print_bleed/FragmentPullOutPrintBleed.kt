// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_pull_out_print_bleed.
package kotlinx.android.synthetic.main.fragment_pull_out_print_bleed

import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.menus.R

/**
 * Looked up anew on each read; the plugin cached views per fragment.
 */
val Fragment.bContinue: Button get() = view!!.findViewById<Button>(R.id.bContinue)
val Fragment.cbMirrorEdges: CheckBox get() = view!!.findViewById<CheckBox>(R.id.cbMirrorEdges)
val Fragment.rlContent: RelativeLayout? get() = view?.findViewById<RelativeLayout>(R.id.rlContent)
val Fragment.tvStep: TextView get() = view!!.findViewById<TextView>(R.id.tvStep)
