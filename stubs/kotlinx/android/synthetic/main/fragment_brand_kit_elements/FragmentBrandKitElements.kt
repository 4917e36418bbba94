// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_brand_kit_elements.
package kotlinx.android.synthetic.main.fragment_brand_kit_elements

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.view.ProgressBar
import com.dorderio.menus.R

/**
 * Looked up anew each read; the plugin cached views per fragment.
 */
val Fragment.flProgress: FrameLayout? get() = view?.findViewById<FrameLayout>(R.id.flProgress)
val Fragment.progressBarUpload: ProgressBar? get() = view?.findViewById<ProgressBar>(R.id.progressBarUpload)
val Fragment.rv: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rv)
