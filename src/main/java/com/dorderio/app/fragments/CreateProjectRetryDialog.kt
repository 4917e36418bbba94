/*
 * Fills the alert shown when project creation from a template needs a retry. Retry shows progress,
 * checks external connectivity and then internal reachability. Only if both pass and the fragment
 * is still attached is createProjectFromTemplate called again with the same arguments. Every
 * failing branch hides progress again.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternal
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.toastResource
import com.dorderio.menus.R
import org.jetbrains.anko.AlertBuilder
import com.dorderio.core.base.resString as localizedString
import com.dorderio.core.util.isAttached

internal class CreateProjectRetryDialog(val outer: CreateProjectFromTemplate, val reason: String) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        with(outer) {
            alert.positiveButton(R.string.retry) {
                templates.setProgressVisibility(View.VISIBLE)

                templates.lifecycleActivity?.pingExternal {
                    if (it) {
                        templates.lifecycleActivity?.pingInternal {
                            // The connection flag follows only the internal check; an external
                            // failure leaves it unchanged.
                            templates.hasConnectionError = !it

                            if (!it) {
                                templates.setProgressVisibility(View.GONE)
                                templates.lifecycleActivity?.showSuggestContactDialog(reason, localizedString(R.string.please_check_your_connection))
                            } else if (templates.isAttached()) {
                                templates.createProjectFromTemplate(position, templateId, formatId, premium, usingCredit, joParams, action)
                            } else
                                templates.setProgressVisibility(View.GONE)
                        }
                    } else {
                        templates.setProgressVisibility(View.GONE)
                        templates.toastResource(R.string.please_check_your_connection)
                    }
                }
            }

            alert.negativeButton(android.R.string.cancel) {}
            // This runs while the dialog is being built, not on a click, so progress left over
            // from the failed attempt is hidden before the user chooses.
            templates.setProgressVisibility(View.GONE)
        }
    }
}
