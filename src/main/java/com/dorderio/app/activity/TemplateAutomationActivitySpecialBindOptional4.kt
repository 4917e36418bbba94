/*
 * Looks up the view with the stored id on every invoke; the result is null when no view has that
 * id.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

internal class TemplateAutomationActivitySpecialBindOptional4(
    private val activity: Activity,
    private val id: Int
) : Function0<View?> {
    override fun invoke(): View? {
        val viewHelper: View? = activity.findViewById(id)

        return when (viewHelper) { is View -> viewHelper else -> null }
    }
}
