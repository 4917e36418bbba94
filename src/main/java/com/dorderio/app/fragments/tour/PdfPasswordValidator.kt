/*
 * Validates a new project password. It returns a string resource id for an error, or null on
 * success. On success it applies the password and then runs the optional callback.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.protectPdf
import com.dorderio.menus.R

internal class PdfPasswordValidator(
    private val project: Project,
    private val point: PdfEditingEntryPoint,
    private val andDo: (() -> Unit)?
) : (String) -> Int? {
    override operator fun invoke(password: String): Int? =
        when {
            password.isEmpty() -> R.string.please_specify
            // A password equal to the current one is rejected rather than reapplied.
            password == project.password -> R.string.this_password_is_already_set
            else -> {
                if (project.isPdf) {
                    // If there is no toolbar activity, the PDF is not protected, but andDo still
                    // runs and null is still returned.
                    point.toolbarActivity()?.protectPdf(project, password = password, replace = true, open = false)
                    andDo?.invoke()
                } else {
                    point.applyPassword(project, password)
                    andDo?.invoke()
                }

                null
            }
        }
}
