package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Locale

// Members the payment screens (issue 18) call that core does not have yet.

/** A code-style name as words: "image_vector" -> "image vector". */
fun String.humanize(): String = lowercase(Locale.ROOT).replace('_', ' ').replace('-', ' ')

/** An alert with message and title resources, in this fragment's context. */
fun Fragment.createAlert(messageRes: Int, titleRes: Int? = null, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    requireContext().alertCompat(messageRes, titleRes, init)

/** A present activity that is neither finishing nor destroyed. */
@get:JvmName("isActiveOrNull")
val android.app.Activity?.isActive: Boolean get() = this != null && !isFinishing && !isDestroyed

/** Shows the alert when there is one (a screen that is gone builds none). */
@JvmName("showSafelyIfAny")
fun <D : AlertDialog> AlertCompat<D>?.showSafely(): D? = this?.show()
