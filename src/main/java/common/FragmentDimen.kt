package common

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** The default height of a pager screen: its view's height once laid out, else the whole container. */
fun Fragment.fragmentDimen(): Int = view?.height?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT
