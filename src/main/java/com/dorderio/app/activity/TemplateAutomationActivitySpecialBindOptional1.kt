/*
 * Looks up the view with the stored id on every invoke and returns it only when it is an EditText;
 * a missing view or another view type gives null.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.EditText

internal class TemplateAutomationActivitySpecialBindOptional1(
    private val activity: Activity,
    private val id: Int
) : Function0<EditText?> {
    override fun invoke(): EditText? {
        val viewHelper: View? = activity.findViewById(id)

        return when (viewHelper) { is EditText -> viewHelper else -> null }
    }
}
