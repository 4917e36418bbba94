package t

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.fragments.tour.FormatSetupPage
import com.dorderio.app.model.LayoutFormat

/**
 * Toggles a format on the format setup page: flips its enabled state there and cross-fades the
 * dark overlay (disabled) and the selection overlay (enabled).
 */
class FormatClickListener(
    private val format: LayoutFormat,
    private val overlay: View,
    private val overlaySelected: View,
    private val fragment: FormatSetupPage,
    private val container: ViewGroup,
    private val isGrid: Boolean
) : View.OnClickListener {
    override fun onClick(v: View) {
        val enabled = fragment.enabledFormats[format.key] != true
        fragment.enabledFormats[format.key] = enabled
        overlay.animate().alpha(if (enabled) 0f else 0.9f).setDuration(150L).start()
        overlaySelected.animate().alpha(if (enabled) 0.5f else 0f).setDuration(150L).start()
        v.contentDescription = format.title
    }
}
