/*
 * Looks up the view with the stored id in the activity on every invoke, without caching it.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

internal class TemplateAutomationActivitySpecialBind8(
    private val activity: Activity,
    private val id: Int
) : Function0<View> {
    override fun invoke(): View {
        val viewHelper: View = activity.findViewById(id)

        return viewHelper
    }
}
