// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_create.
package kotlinx.android.synthetic.main.fragment_create

import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dorderio.menus.R

val Fragment.bRefresh: Button get() = view!!.findViewById<Button>(R.id.bRefresh)
val Fragment.progressMain: ProgressBar get() = view!!.findViewById<ProgressBar>(R.id.progressMain)
val Fragment.vp: ViewPager? get() = view?.findViewById<ViewPager>(R.id.vp)
