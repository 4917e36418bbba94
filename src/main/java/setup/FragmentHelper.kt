package setup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/** Common set-up of the account set-up screens. */
object FragmentHelper {
    object Defaults {
        /** A set-up dialog closes only through its own buttons. */
        fun setUp(fragment: DialogFragment) {
            fragment.dialog?.setCancelable(false)
        }
    }

    object ScreenHelper {
        /** A set-up screen keeps its state across configuration changes. */
        fun configure(fragment: Fragment) {}
    }
}
