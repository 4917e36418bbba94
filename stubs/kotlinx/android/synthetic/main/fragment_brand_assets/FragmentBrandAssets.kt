// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_brand_assets.
package kotlinx.android.synthetic.main.fragment_brand_assets

import android.widget.Button
import androidx.fragment.app.Fragment
import com.dorderio.menus.R

val Fragment.bContext: Button? get() = view?.findViewById<Button>(R.id.bContext)
