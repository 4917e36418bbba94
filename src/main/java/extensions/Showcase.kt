package extensions

import androidx.fragment.app.Fragment

/** The product a payment screen was opened for (argument "argProduct", or "product"). */
val Fragment.productArg: String? get() = arguments?.let { it.getString("argProduct") ?: it.getString("product") }

/** A showcase (feature hint) on this view: what [showShowcase] shows. */
class ShowcaseTarget(val view: android.view.View, val title: Int, val desc: Int)

fun android.view.View.showcaseTarget(title: Int, desc: Int) = ShowcaseTarget(this, title, desc)

/**
 * Shows the hint [target] once ([prefsKeyRes] names the preference that remembers it was shown) as
 * a dialog over the view; [onAction] gets how it was left (CLICK for the hint's button).
 */
fun android.app.Activity.showShowcase(target: ShowcaseTarget, prefsKeyRes: Int, cancelable: Boolean, onAction: (com.dorderio.core.util.TapTargetAction) -> Unit) {
    val key = getString(prefsKeyRes)
    val prefs = com.dorderio.core.base.prefs()
    if (prefs.getBoolean(key, false)) return
    prefs.edit().putBoolean(key, true).apply()
    android.app.AlertDialog.Builder(this).setTitle(target.title).setMessage(target.desc).setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok) { _, _ -> onAction(com.dorderio.core.util.TapTargetAction.CLICK) }
        .setOnCancelListener { onAction(com.dorderio.core.util.TapTargetAction.TARGET_CANCEL) }
        .show()
}
