/*
 * Shows a message naming the failed PDF and a button to contact support. The name is found from
 * the job id through the PDF's address and a user pref keyed on that address, and it falls back to
 * "PDF". Tapping the button sends the job id and the address to support and closes the screen.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.pdfUrlForProjectId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.formatString
import com.dorderio.menus.R

/**
 * A PDF import failed ("argProjectId" names its job): the user may send the PDF to support, who
 * can look at why it did not import.
 */
class SendPdfActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id becomes "", which is still passed to pdfUrlForProjectId and sent to
        // support.
        val projectId = intent.getStringExtra("argProjectId") ?: ""
        val pdfUrl = pdfUrlForProjectId(projectId)
        val name = pdfUrl?.let { userPrefs.getString("prefsKeyNameForUrl_$it", null) } ?: "PDF"
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { id = R.id.tvMessage; text = formatString(R.string.failed_to_import_s, name) })
            addView(Button(context).apply {
                id = R.id.bSubmit
                text = formatString(R.string.contact_s, "support")
                setOnClickListener {
                    // pdfUrl may be null here, and then Uri.EMPTY's text fills the "pdf" field, so
                    // the key is always put.
                    contactSupport { it.put("pdf_import_failed", projectId).put("pdf", pdfUrl ?: Uri.EMPTY.toString()) }
                    finish()
                }
            })
        })
    }
}
