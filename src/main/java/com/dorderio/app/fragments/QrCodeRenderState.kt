/*
 * Applies a QrViewState to the QR code screen's views, skipping work for parts that have not
 * changed. renderState compares most values with renderedState, which is null before the first
 * call, so every guarded branch runs on that call. Text fields are compared with what the EditText
 * currently holds rather than with the previous state. The optional bottom sheet lists extra
 * fields from fieldModel and sends the user's choice or dismissal back to viewModel. The call ends
 * by resetting fieldModel if requested and storing newState as renderedState.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.dorderio.app.utilities.splitCamelCase
import com.dorderio.app.viewmodel.qrcode.QrViewActions
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewModal
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.dorderio.app.viewmodel.qrcode.QrViewTextField
import com.dorderio.core.base.colorRes
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxInt
import com.dorderio.core.base.primaryTextColor
import com.dorderio.core.base.resourceByName
import com.dorderio.core.base.stringRes
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.lowercased
import com.dorderio.core.util.setCompoundIcon
import com.dorderio.core.util.setToggled
import com.dorderio.core.util.textString
import com.dorderio.core.util.tint
import com.dorderio.menus.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException

private fun QrCode.onFieldChosen(field: QrViewTextField, dialog: BottomSheetDialog, it: View) {
    // Choosing a row asks the view model to clear that field, then closes the sheet.
    viewModel.send(QrViewActions.ClearField(field))
    dialog.dismiss()
}

private fun QrCode.onDialogDismiss(it: DialogInterface) {
    // Reporting dismissal lets the view model clear its modal, so a later MoreInfoSheet counts as
    // a change again and reopens the sheet.
    viewModel.send(QrViewActions.DismissSheet)
}

internal fun QrCode.renderState(newState: QrViewState) {
    if (newState.mode != renderedState?.mode)
        updateMode(newState.mode)

    // Layouts mapped to null are skipped.
    for ((key, editText) in textLayouts) {
        if (editText != null) {
            // Every non-null layout key must have an entry in newState.fields, otherwise the `!!`
            // throws.
            val viewState = newState.fields[key]!!

            if (editText.editText?.textString() != viewState.text) {
                // Birthday is always overwritten from state, and its end icon shows a clear icon
                // when it has a value and a picker icon when it is empty.
                if (key == QrViewTextField.Birthday) {
                    editText.editText?.setText(viewState.text)
                    editText.setEndIconDrawable(if (viewState.text.isNotEmpty()) R.drawable.ic_close_24dp else R.drawable.ic_posts_24dp)
                } else if (editText.editText?.text?.isEmpty() == true)
                    editText.editText?.setText(viewState.text)
            }

            editText.visibility = if (viewState.visible) View.VISIBLE else View.GONE

            // Only URL-type fields and Email show an error message; the error flag on other fields
            // has no effect here.
            if (key == QrViewTextField.WebsiteLink || key == QrViewTextField.Url)
                editText.error = if (viewState.error) stringRes(R.string.invalid_url) else null
            else if (key == QrViewTextField.Email)
                editText.error = if (viewState.error) stringRes(R.string.please_enter_a_valid_email_address) else null
        }
    }

    progressLabel.apply {
        val s = newState.progress.toString()

        // The bar is updated only when the label text differs, so both change together.
        if (textString() != s) {
            text = s
            progressBar.progress = newState.progress
        }
    }

    if (newState.advancedVisible != renderedState?.advancedVisible) {
        // Rotating by 180 on each flip keeps the arrow in step with the section's visibility.
        arrowView.animate().rotationBy(180f).start()
        advancedContainer.visibility = if (newState.advancedVisible) View.VISIBLE else View.GONE
    }

    // Resource 0 clears the icon.
    upgradeButton.setIconResource(if (newState.proLocked && newState.mode == QrViewMode.ContactCard) R.drawable.crown_circle else 0)
    upgradeButton.isEnabled = newState.saveEnabled
    proBadge.setCompoundIcon(if (newState.premium) R.drawable.crown_circle else 0)
    logoContainer.visibility = if (newState.logoVisible) View.VISIBLE else View.GONE

    if (newState.showLink != renderedState?.showLink)
        linkToggle.setToggled(newState.showLink)

    if (newState.showQr != renderedState?.showQr)
        qrToggle.setToggled(newState.showQr)

    // Only reloads the web view when the HTML changes, so identical content is not loaded again.
    // An empty string shows the placeholder instead.
    if (newState.html != renderedState?.html)
        contentWebView.apply {
            if (newState.html.isEmpty()) {
                visibility = View.GONE
                contentPlaceholder.visibility = View.VISIBLE
            } else {
                visibility = View.VISIBLE
                contentPlaceholder.visibility = View.GONE
                loadData(newState.html, null, null)
            }
        }

    if (newState.logoUrl != renderedState?.logoUrl) {
        val hasLogo = newState.logoUrl.isNotEmpty()
        logoImage.setImageResource(if (hasLogo) R.drawable.ic_remove_24dp else R.drawable.ic_add_24dp)
        logoImage.tint(if (hasLogo) colorRes(R.color.error_pale) else themeColor())
        logoLabel.setText(if (hasLogo) R.string.remove_logo else R.string.upload_a_logo)
    }

    // Opens the sheet only when the modal changes to MoreInfoSheet, so re-rendering the same modal
    // never opens a second sheet.
    if (newState.modal != renderedState?.modal && newState.modal?.takeIf { it == QrViewModal.MoreInfoSheet } != null) {
        try {
            val dialog = DialogScreenFragment.createBottomSheet(requireActivity())

            activity?.let { hostActivity ->
                // One clickable row per field offered by the view model
                val sheetView = LinearLayout(hostActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    val padding = 16.dpToPxInt()
                    setPadding(padding, padding, padding, padding)

                    // Rows come from fieldModel's current state, not from newState.
                    for (textField in fieldModel.state.value.extraFields) {
                        addView(
                            com.dorderio.core.view.TextView(this@renderState.requireActivity()).apply {
                                setTextColor(primaryTextColor(this@renderState.activity))
                                // The enum name is split on camel case, lowercased and joined with
                                // underscores, then looked up as a string resource of that name.
                                setText(textField.name.splitCamelCase(" ").lowercased().replace(" ", "_").resourceByName("string"))
                                textSize = 16f
                                gravity = Gravity.CENTER_VERTICAL
                                val px = 8.dpToPx().toInt()
                                setPadding(px, px, px, px)
                                setOnClickListener { onFieldChosen(textField, dialog, it) }
                            },
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                48.dpToPx().toInt()
                            )
                        )
                    }
                }

                dialog.apply {
                    setOnDismissListener { onDialogDismiss(it) }
                    setContentView(sheetView)
                    show()
                }
            }
        } catch(e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates; all other
            // failures are only logged.
            if (e is CancellationException) throw e
            logThrowable(5, e)
        }
    }

    // The reset runs once, on the first render after waitingForReset is set.
    if (waitingForReset)
        fieldModel.resetState()

    waitingForReset = false
    // Stored so the next call compares against what was just drawn.
    renderedState = newState
}
