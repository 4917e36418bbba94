package com.dorderio.app.fragments.library

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.utilities.App
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerFragment

/** Whether this app is installed, asked from a brand kit screen. */
internal fun App.isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } ?: false

/** The app's package name. */
internal fun App.packageName(): String = packageName

/** Closes the screen; without [animate] it goes without a transition. */
internal fun ToolbarActivity.close(animate: Boolean) {
    finish()
    if (!animate) overridePendingTransition(0, 0)
}

/** Keys [view] for UI tests by this key and [name], e.g. the palette a button adds to. */
internal fun TestKey.set(view: View?, name: String?) {
    view?.contentDescription = if (name == null) key else "$key.$name"
}

/** Closes the brand kit panel opened from the editor (its own screen here), back to the editor. */
internal fun ToolbarActivity.dismissPanel(animate: Boolean) = close(animate)

/** The file of the font's style named [style] (e.g. "regular"), else its first file. */
internal fun BrandKitFont.fileUrl(style: String): String? = styles.firstOrNull { it.name.equals(style, true) }?.url ?: fileUrl

/** Shows a dialog screen made by [DialogScreen][com.dorderio.app.DialogScreen]. */
internal fun ToolbarActivity.showDialog(dialog: Fragment) = (dialog as? DialogScreenFragment)?.let { showDialog(it) }

/** The adapter position of list index [index]. */
internal fun RecyclerFragment<*>.toAdapterPosition(index: Int): Int = recycler?.getAdapterPosition(index) ?: index
