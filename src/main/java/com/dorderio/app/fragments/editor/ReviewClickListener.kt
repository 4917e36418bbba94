/*
 * Retry handler that clears reviewed and success on the proof screen, then calls checkProof again.
 */
package com.dorderio.app.fragments.editor

import android.view.View

class ReviewClickListener(private val proof: PullOutPrintProof) : View.OnClickListener {
    override fun onClick(view: View) {
        proof.reviewed = false
        proof.success = null
        proof.checkProof()
    }
}
