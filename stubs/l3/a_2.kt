// Stand-in for Anko's support withArguments(Fragment, vararg Pair) under its R8 name l3.a_2.q0: sets the fragment's arguments.
package l3

import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

object a_2 {
    @JvmStatic
    fun <T : Fragment> q0(fragment: T, params: Array<out Pair<String, Any?>>): T {
        fragment.arguments = AnkoInternals.bundleOf(params)
        return fragment
    }
}
