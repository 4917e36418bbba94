/*
 * A setup dialog that asks the user to confirm their account email, offering to resend the
 * validation message, change the address, or (outside the PDF flow) skip. The close button
 * re-fetches user details and, once the "validated" flag is set, awards the validation incentive,
 * clears the on-start setup prompt, refreshes user state and dismisses. The resend and change
 * buttons get their real listeners in onShowDialog, after the dialog exists, so tapping them does
 * not close it. A visible progressMain view works as the busy flag, so no new request starts while
 * one is running.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.core.base.resString as appString
import com.dorderio.core.base.formatString
import com.dorderio.core.base.isFlagSet as readBoolean
import com.dorderio.core.base.getString as readString
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.isIncentiveDisabled
import com.dorderio.app.utilities.isIncentiveExempt
import com.dorderio.app.utilities.isPdfFlowDefault
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.refreshUser
import com.dorderio.app.utilities.refreshUserState
import com.dorderio.app.utilities.resendValidationEmail
import com.dorderio.app.utilities.showRequestFailed
import com.dorderio.app.utilities.skipsAccountRefresh
import com.dorderio.app.utilities.updateEmail
import com.dorderio.core.util.showTextInputDialog
import com.dorderio.core.util.toast
import com.dorderio.core.view.Button
import com.dorderio.menus.R
import incentive.IncentiveManager
import kotlin.collections.firstOrNull
import com.dorderio.menus.R.id as ViewIds
import setup.AccountSetupBase2
import setup.FragmentHelper
import com.dorderio.core.util.instanceId
import com.dorderio.core.util.toolbarActivity

class SetupEmailValidation : AccountSetupBase2() {

    override var validating: Boolean = false
    override val screen = DialogScreen.SETUP_EMAIL_VALIDATION
    override val layoutId: Int
        get() = R.layout.dialog_setup_email_validation

    /**
     * Set in onCreate before the views are built; it hides the skip button and chooses the
     * description text.
     */
    private var pdfFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle or a missing "argPdfFlow" key gives false through the == true
        // comparison.
        pdfFlow = isPdfFlowDefault() || arguments?.getBoolean("argPdfFlow") == true
    }

    override fun addDialogButtons(db: AlertDialog.Builder) {
        // Positive and neutral clicks are handled in onShowDialog
        db.setPositiveButton(R.string.resend_email) { _, _ -> }
        db.setNeutralButton(R.string.change_email_address) { _, _ -> }
        // Skip exists only outside the PDF flow; its empty listener leaves the dialog's default
        // close-on-click behaviour in place.
        if (!pdfFlow)
            db.setNegativeButton(R.string.skip_this_for_now) { _, _ -> }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        FragmentHelper.Defaults.setUp(this)

        view!!.findViewById<LinearLayout>(ViewIds.llTitleImage).visibility = View.GONE
        view!!.findViewById<TextView>(ViewIds.tvTitle).text =
            formatString(R.string.weve_sent_a_message_to_s, userPrefs().readString("user_email"))

        // In the PDF, exempt or disabled cases, the text points to the mailbox and close reads
        // "done"; otherwise the text states the premium template count,
        // Incentive.VALIDATE.surplus, that validation adds.
        if (pdfFlow || isIncentiveExempt() || isIncentiveDisabled()) {
            view!!.findViewById<TextView>(ViewIds.tvDescription).text =
                formatString(R.string.to_proceed_check_mailbox_for_s_and_validate, appString(R.string.noreply_at_app_com))
            view!!.findViewById<Button>(ViewIds.bClose).setText(R.string.done)
        } else {
            view!!.findViewById<TextView>(ViewIds.tvDescription).text =
                formatString(R.string.d_premium_templates_will_be_added_to_your_account_on_validate, Incentive.VALIDATE.surplus)
        }

        view!!.findViewById<Button>(ViewIds.bClose).setOnClickListener {
            // A visible progress view means a fetch is already running, so repeated taps are
            // ignored until it is hidden again.
            if (view?.findViewById<View>(ViewIds.progressMain)?.isVisible != true) {
                setProgressVisibility(View.VISIBLE)
                // The "validated" flag is read from userPrefs only when the fetch reports success.
                lifecycleActivity.fetchUserDetails { success ->
                    if (success && userPrefs().readBoolean("validated")) {
                        IncentiveManager.award(Incentive.VALIDATE)
                        // Validated: the main screen no longer asks for it on start.
                        com.dorderio.app.utilities.usagePrefs.edit().remove("prefsKeySetupDialogOnStart").apply()

                        // The account and user state are refreshed only when skipsAccountRefresh
                        // returns false.
                        if (!skipsAccountRefresh()) {
                            lifecycleActivity.refreshUser()
                            lifecycleActivity.refreshUserState()
                        }

                        toast(R.string.validation_success)
                        Event("cmdEmailValidated", instanceId.toInt()).send(0L)
                        // Progress is not hidden on this path because the dialog is dismissed.
                        dismiss()
                    } else {
                        setProgressVisibility(View.GONE)

                        // A successful fetch with no validation yet prompts the user to validate;
                        // a failed fetch shows the request-failed message.
                        if (success)
                            toast(R.string.validate_your_email)
                        else
                            showRequestFailed()
                    }
                }
            }
        }
    }

    override fun onShowDialog(dialog: AlertDialog) {
        super.onShowDialog(dialog)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Passing null resends with no follow-up callback.
            toolbarActivity?.resendValidationEmail(null)
        }

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            showTextInputDialog(
                R.string.change_email_address, R.string.e_mail,
                initialValue = userPrefs().readString("user_email"),
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ) {
                // An invalid address returns an error string resource and starts no request.
                if (!it.isValidEmail())
                    return@showTextInputDialog R.string.please_enter_a_valid_email_address

                if (view?.findViewById<View>(ViewIds.progressMain)?.isVisible != true) {
                    setProgressVisibility(View.VISIBLE)

                    // Hides the progress view so the user can try again; its Boolean is what the
                    // onFailure lambda yields.
                    fun failure(): Boolean {
                        setProgressVisibility(View.GONE)
                        return true
                    }

                    // Keeps progress shown while a new validation email goes to the changed
                    // address; the title shows that address only if the send succeeds.
                    fun success() {
                        setProgressVisibility(View.VISIBLE)

                        toast(R.string.email_changed)
                        toolbarActivity?.resendValidationEmail { sent ->
                            setProgressVisibility(View.GONE)

                            if (sent) {
                                view?.findViewById<TextView>(ViewIds.tvTitle)?.text =
                                    formatString(R.string.weve_sent_a_message_to_s, it)
                            }
                        }
                    }

                    // The brand kit email is updated too when it is unset or still matches the account email
                    val brandKitCache = Cache.brandKitValues
                    val brandKitEmail = brandKitCache?.get(BrandKitField.EMAIL.key)?.firstOrNull()
                    // Example: the brand kit email equals the old account address and the user
                    // enters a new one, so the array holds the pair (EMAIL key, new address) and
                    // both addresses change. A different brand kit address or a null cache gives
                    // an empty array, so only the account email changes.
                    val arrEmailValueChanged: Array<Pair<String, String>> =
                        if (brandKitCache != null &&
                            (brandKitEmail == null || brandKitEmail == userPrefs().readString("user_email"))
                        ) {
                            arrayOf(BrandKitField.EMAIL.key to it)
                        } else {
                            emptyArray()
                        }

                    // The spread operator passes the array's pairs as individual vararg params.
                    lifecycleActivity?.updateEmail(
                        params = *arrEmailValueChanged,
                        newEmail = it,
                        onFailure = { failure() },
                        onSuccess = { success() }
                    )
                }

                // Null is returned for any valid address, including when a busy progress view
                // meant no request was started.
                null
            }
        }
    }
}
