package extensions

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.Toast
import com.dorderio.core.base.prefs
import showcase.ShowcaseTarget

/** A hint over this view: [title] over the view's area on screen. */
fun View.showcaseTarget(title: Int): ShowcaseTarget =
    ShowcaseTarget(context.getString(title), null).also { t ->
        t.bounds = IntArray(2).also { getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }
    }

/**
 * Shows the hint [target] (its title briefly); [onlyOnce] hints are remembered under the key
 * [prefsKeyRes] and not shown again. [dismissible]: the user may close it before it times out.
 */
fun Activity.showShowcase(target: ShowcaseTarget, prefsKeyRes: Int, onlyOnce: Boolean, dismissible: Boolean) {
    val key = getString(prefsKeyRes)
    if (onlyOnce && prefs().getBoolean(key, false)) return
    prefs().edit().putBoolean(key, true).apply()
    Toast.makeText(this, listOfNotNull(target.title, target.description).joinToString("\n"), if (dismissible) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}
