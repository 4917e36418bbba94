package fragment

import androidx.fragment.app.Fragment

/** The id of the screen that opened a picker; its answer events carry it back. */
val Fragment.callerIdArgument: String? get() = arguments?.getString("argCallerId")

/** The picker's confirm button text, when the caller chose one. */
val Fragment.acceptButtonTextArgument: String? get() = arguments?.getString("argAcceptButtonText")
