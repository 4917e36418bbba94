// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_pull_out_print_proof.
package kotlinx.android.synthetic.main.fragment_pull_out_print_proof

import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.menus.R

/**
 * Every getter here searches the fragment's view again on each read, while the plugin cached the
 * views it found and cleared that cache in onDestroyView.
 */
val Fragment.bAction: Button? get() = view?.findViewById<Button>(R.id.bAction)
val Fragment.bContinue: Button get() = view!!.findViewById<Button>(R.id.bContinue)
val Fragment.cbSatisfied: CheckBox? get() = view?.findViewById<CheckBox>(R.id.cbSatisfied)
val Fragment.cbTerms: CheckBox? get() = view?.findViewById<CheckBox>(R.id.cbTerms)
val Fragment.ivIcon: ImageView? get() = view?.findViewById<ImageView>(R.id.ivIcon)
val Fragment.llSatisfied: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llSatisfied)
val Fragment.llTerms: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.llTerms)
val Fragment.progressLoading: ProgressBar? get() = view?.findViewById<ProgressBar>(R.id.progressLoading)
val Fragment.rlContent: RelativeLayout? get() = view?.findViewById<RelativeLayout>(R.id.rlContent)
val Fragment.rlStatus: RelativeLayout? get() = view?.findViewById<RelativeLayout>(R.id.rlStatus)
val Fragment.rlTerms: RelativeLayout? get() = view?.findViewById<RelativeLayout>(R.id.rlTerms)
val Fragment.tvMessage: TextView? get() = view?.findViewById<TextView>(R.id.tvMessage)
val Fragment.tvSatisfied: TextView get() = view!!.findViewById<TextView>(R.id.tvSatisfied)
val Fragment.tvStep: TextView get() = view!!.findViewById<TextView>(R.id.tvStep)
val Fragment.tvTerms: TextView get() = view!!.findViewById<TextView>(R.id.tvTerms)
