/*
 * Builds the restore dialog's buttons. Restore_changes runs RestoreHistoryVersionRestoreAction and
 * discard runs RestoreHistoryVersionDiscardAction. Both are given this alert, so they reach the
 * prompt, page and version through outer.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.negativeButton
import com.dorderio.core.util.positiveButton
import com.dorderio.menus.R

class RestoreHistoryVersionAlert(val outer: RestoreHistoryVersionPrompt, val activity: DesignEditorActivity) : Function1<AlertBuilder, Unit> {
    override fun invoke(alb: AlertBuilder) {
        alb.positiveButton(R.string.restore_changes, action = RestoreHistoryVersionRestoreAction(this))
        alb.negativeButton(R.string.discard, action = RestoreHistoryVersionDiscardAction(this))
    }
}
