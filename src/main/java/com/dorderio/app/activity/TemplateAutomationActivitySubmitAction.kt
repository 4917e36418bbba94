/*
 * Callback that inflates the progress snackbar layout into the host view and hands the result to
 * the activity's showInSnackbar with 0.
 */
package com.dorderio.app.activity

import android.view.View
import android.view.ViewGroup
import com.dorderio.core.util.inflate
import com.dorderio.menus.R

internal class TemplateAutomationActivitySubmitAction(
    private val activity: TemplateAutomationActivity
) : Function1<View, Unit> {
    /**
     * Nothing happens when the host is not a ViewGroup or when inflate returns null.
     */
    override fun invoke(host: View) {
        ((host as? ViewGroup))?.let { parentOrNull ->
            inflate(parentOrNull, R.layout.snackbar_progress, true)?.let { item ->
                activity.showInSnackbar(item, 0)
            }
        }

    }
}
