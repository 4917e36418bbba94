/*
 * Tells the iab cancel was clicked, then opens the URL in WebContainerActivity under the "text"
 * extra, using the TextView's context.
 */
package com.dorderio.app.utilities

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.core.util.intentFor

class ShowWebPage(private val iab: SubscriptionIab, val tvCancel: TextView) : (String) -> Unit {
    override fun invoke(url: String) {
        iab.onCancelClicked()
        tvCancel.context?.let { it.startActivity(it.intentFor<WebContainerActivity>("text" to url)) }
    }
}
