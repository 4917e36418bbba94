/*
 * Shows a spinner, a "creating content" line and a Done button in a code-built column inside the
 * toolbar screen's container. Done returns RESULT_OK to the caller and closes the screen, and
 * nothing here stops the spinner.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R

/**
 * The end of the business onboarding: the content is being created for the workspace
 * (argOnboardingWorkspaceForCustomization); Done closes the onboarding with RESULT_OK.
 */
class BusinessOnboardingProgressActivity : ToolbarActivity() {
    override fun onCreateView(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty string, and then the text gets no bracketed suffix; a
        // workspace "Shop" gives the text followed by " (Shop)".
        val workspace = intent.getStringExtra("argOnboardingWorkspaceForCustomization").orEmpty()
        container?.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = getString(R.string.creating_new_content) + if (workspace.isNotEmpty()) " ($workspace)" else "" })
            addView(Button(context).apply {
                setText(R.string.done)
                setOnClickListener {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        })
    }
}
