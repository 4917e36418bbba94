/*
 * Shows the download state of a print-order PDF proof and lets the user continue to delivery only
 * after three conditions are met: the proof has been reviewed, the satisfied box is checked and
 * the terms box is checked. Progress, success and failure arrive as Event objects in
 * onEventMainThread, which store success, status, url and item and then call updateUi to redraw
 * the status panel. The nullable success field drives every branch: null means still preparing,
 * true means the PDF is ready, and false means it failed or permission was refused. These fields
 * survive recreation through onSaveInstanceState and onCreate, and a first creation with no result
 * starts the request through checkProof. Continue launches the delivery screen for a result, and
 * an OK result posts an event that cancels the whole print flow.
 */
package com.dorderio.app.fragments.editor

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.DrawableRes
import com.dorderio.app.Screen
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.base.uiPost
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.getObject
import com.dorderio.core.util.permissionsDenied
import com.dorderio.core.util.putObject
import com.dorderio.core.util.requestReadWritePermission
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.visible
import com.dorderio.core.util.whenHasSize
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.colorOf as getColor
import com.dorderio.core.base.runningActivityCount
import config.ApiEndpoint
import config.AppStrings
import com.dorderio.core.util.toolbarActivity as getToolbarActivity
import com.dorderio.core.util.hideProgress
import com.dorderio.core.util.fromHtml as htmlToSpanned
import com.dorderio.core.util.isActive
import kotlin.text.isNotBlank
import com.dorderio.core.util.tint as setTint
import kotlinx.android.synthetic.main.fragment_pull_out_print_proof.*
import models.DownloadStatus
import models.PrintOrder
import com.dorderio.core.util.ActivityLauncher

class PullOutPrintProof : ScreenFragment() {

    /**
     * Read from the argPrintOrder argument in onCreate, with a blank PrintOrder as fallback;
     * downloaded events carrying another order id are ignored.
     */
    private lateinit var order: PrintOrder
    /**
     * Sent as the extract flag on cmdCheckProof; false when the argument is absent.
     */
    private var mirrorEdges = false

    /**
     * Set by onStop, by the downloaded event or by ActivitiesChangedCheck, and cleared by
     * ReviewClickListener; Continue stays blocked while it is false.
     */
    var reviewed = false
    /**
     * Tri-state download result that is saved only when non-null, so a restored screen without a
     * result shows the preparing state.
     */
    var success: Boolean? = null
    /**
     * Proof URL taken from events or saved state; it is sent with cmdCheckProof and must be set
     * before Continue launches the delivery screen.
     */
    private var url: String? = null
    /**
     * Location of the downloaded PDF, parsed as a Uri when the review button opens a viewer.
     */
    var item: String? = null
    /**
     * Latest progress or failure status; its message replaces the default preparing text.
     */
    private var status: DownloadStatus? = null

    override fun layoutId() = R.layout.fragment_pull_out_print_proof

    override val screen: ScreenType = Screen.PULL_OUT_PRINT_PROOF

    @SuppressLint("SetTextI18n")
    fun updateUi() {
        progressLoading?.visible(if (success == null) View.VISIBLE else View.GONE)

        if (success != null)
            progressLoading?.visibility = View.GONE

        rlStatus?.run {
            @DrawableRes val statusBackground: Int

            when (success) {
                true -> {
                    statusBackground = R.drawable.rectangle_success_rounded

                    ivIcon?.visibility = View.VISIBLE
                    rlTerms?.visibility = View.VISIBLE

                    bAction?.run {
                        visibility = View.VISIBLE
                        setText(R.string.review_pdf_proof)
                        setOnClickListener {
                            // Marks the proof as reviewed if opening it started another activity
                            val originallyRunningActivities = runningActivityCount
                            item?.let {
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(Uri.parse(it), "application/pdf")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                                } catch (e: ActivityNotFoundException) {
                                    toast("No app found to open PDF files")
                                }
                            }
                            // ActivitiesChangedCheck compares against the count captured before
                            // startActivity, so reviewed is set only if the count differs when the
                            // check runs and the download is still successful. The check is
                            // scheduled even when item is null, and in that case it changes
                            // nothing.
                            uiPost(1000L, ActivitiesChangedCheck(this@PullOutPrintProof, originallyRunningActivities))
                        }
                    }

                    tvMessage?.setText(R.string.download_complete)
                    ivIcon?.run {
                        setTint(getColor(R.color.green))
                        setImageResource(R.drawable.ic_done_24dp)
                    }
                    tvSatisfied?.isEnabled = true
                    // While enabled, the terms text uses the same colors as the satisfied label.
                    tvTerms?.setTextColor(tvSatisfied.textColors)
                    cbSatisfied?.isEnabled = true
                    cbTerms?.isEnabled = true
                    bContinue?.isEnabled = true
                }
                false -> {
                    statusBackground = R.drawable.rectangle_failure_rounded

                    ivIcon?.visibility = View.VISIBLE

                    bAction?.run {
                        visibility = View.VISIBLE
                        setText(R.string.retry)
                        // Retry clears the result and requests the proof again.
                        setOnClickListener(ReviewClickListener(this@PullOutPrintProof))
                    }

                    tvMessage?.text =
                            com.dorderio.core.base.formatString(R.string.failed_to_download_s, "PDF")
                    ivIcon?.run {
                        setTint(getColor(R.color.error))
                        setImageResource(R.drawable.ic_exclamation_24dp)
                    }
                    tvSatisfied?.isEnabled = false
                    tvTerms?.setTextColor(tvSatisfied.textColors.getColorForState(intArrayOf(-android.R.attr.state_checkable), tvSatisfied.textColors.defaultColor))
                    cbSatisfied?.isEnabled = false
                    cbTerms?.isEnabled = false
                    bContinue?.isEnabled = false
                }
                null -> {
                    statusBackground = R.drawable.rectangle_neutral_rounded

                    ivIcon?.visibility = View.GONE
                    bAction?.visibility = View.GONE

                    // Before any status arrives, the panel shows the preparing text and a
                    // notifications hint, joined by a newline.
                    tvMessage?.text = status?.message
                            ?: "${com.dorderio.core.base.getString(R.string.preparing_file)}\n${com.dorderio.core.base.getString(R.string.check_your_notifications_for_requested_download)}"

                    tvSatisfied?.isEnabled = false
                    tvTerms?.setTextColor(tvSatisfied.textColors.getColorForState(intArrayOf(-android.R.attr.state_checkable), tvSatisfied.textColors.defaultColor))
                    cbSatisfied?.isEnabled = false
                    cbTerms?.isEnabled = false
                    bContinue?.isEnabled = false
                }
            }

            setBackgroundResource(statusBackground)
        }

        // Both branches post the height only when it differs from lastContentHeight, so repeated
        // redraws at the same size send no event. The first branch uses whenHasSize, and the
        // second reads the height in a uiPost callback.
        if (success == null && status == null) {
            rlContent?.whenHasSize(this) {
                if (height != lastContentHeight) {
                    lastContentHeight = height

                    Event("cmdSetPullOutPickerHeight", height).post()
                }
            }
        } else {
            uiPost(100L) {
                val height = rlContent?.height

                // height is null when rlContent is gone, and then nothing is posted.
                if (height != null && height != lastContentHeight) {
                    lastContentHeight = height

                    Event("cmdSetPullOutPickerHeight", height).post()
                }
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Both step numbers default to 3 when the arguments are missing, giving step 3 of 3.
        tvStep.text =
                com.dorderio.core.base.formatString(R.string.step_d1_of_d2, arguments?.getInt("argPrintStepCurrent", 3) ?: 3, arguments?.getInt("argPrintStepTotal", 3) ?: 3)

        tvTerms.run {
            // The link points to the print-order terms page under the web base URL; tapping it
            // opens WebContainerActivity with the link passed as text.
            text = com.dorderio.core.base.formatString(R.string.i_agree_to_the_s_terms_of_use, "${ApiEndpoint.web.base}legal/print-order-terms/?app=1").htmlToSpanned()
            SelectableLinkMovementMethod.attachTo(this, false) { link ->
                context?.let { ActivityLauncher.startActivity(it, WebContainerActivity::class.java, arrayOf<Pair<String, Any?>>("text" to link)) }
            }
        }

        // Tapping the whole row toggles its checkbox, but only while the box is enabled, which
        // happens only after a successful download.
        llSatisfied.setOnClickListener {
            cbSatisfied?.run {
                if (isEnabled)
                    isChecked = !isChecked
            }
        }

        llTerms.setOnClickListener {
            cbTerms?.run {
                if (isEnabled)
                    isChecked = !isChecked
            }
        }

        bContinue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Pulses a view up to 1.2x scale and back in one 200 ms run repeated in reverse.
                // Any pulse already running on the same view id is cancelled first, and the view's
                // scale is reset.
                val highlight: (View) -> Unit = { v ->
                    val animator = highlightAnimators[v.id]
                    if (animator != null) {
                        animator.cancel()
                        v.scaleX = 1f
                        v.scaleY = 1f
                    }
                    val pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.2f)
                    val pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                    val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(v, pvhX, pvhY)
                    objectAnimator.setDuration(200)
                    objectAnimator.repeatCount = 1
                    objectAnimator.repeatMode = ObjectAnimator.REVERSE
                    highlightAnimators.put(v.id, objectAnimator)
                    objectAnimator.start()
                }

                // All three conditions are checked so that every missing step pulses at once; only
                // the terms condition also shows a toast.
                var somethingNotDone = false

                if (!reviewed) {
                    bAction?.let { highlight(it) }
                    somethingNotDone = true
                }

                if (cbSatisfied?.isChecked != true) {
                    cbSatisfied?.let { highlight(it) }
                    somethingNotDone = true
                }

                if (cbTerms?.isChecked != true) {
                    toast(R.string.terms_must_be_accepted_to_proceed)
                    cbTerms?.let { highlight(it) }
                    somethingNotDone = true
                }

                // Even when every condition is met, nothing happens while url is still null.
                if (!somethingNotDone) {
                    val url = url

                    if (url != null) {
                        // The order carries the proof URL and is sent as JSON to the delivery
                        // screen, which is started for a result with request code 9002.
                        order.url = url

                        val params = arrayOf<Pair<String, Any?>>(
                                "argPrintOrder" to order.toJson(),
                                "argUrlString" to this@PullOutPrintProof.url!!)
                        startActivityForResult(activity?.let {
                            ActivityLauncher.createIntent(it, OrderPrintDeliveryActivity::class.java, params)
                        }, 9002)
                    }
                }
            }
        })

        // Draws the state restored in onCreate before any event arrives.
        updateUi()

        // Requests the proof only on a first creation without a result; after recreation the saved
        // state is shown instead.
        if (success == null && savedInstanceState == null)
            checkProof()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Code 9002 is also used for the permission request; here it marks the return from the
            // delivery screen, and only RESULT_OK ends the print flow.
            9002 -> {
                hideProgress()

                when (resultCode) {
                    Activity.RESULT_OK -> Event("cmdCancelPrintFlow").post()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When arguments are missing, the order falls back to a new PrintOrder and the mirror flag
        // to false.
        order = arguments?.let { args -> getObject(args, "argPrintOrder", object : TypeToken<PrintOrder>() {}) } ?: PrintOrder()
        mirrorEdges = arguments?.getBoolean("argPrintMirrorEdges") ?: false

        // Restores what onSaveInstanceState wrote; SUCCESS is read only when the key is present,
        // so a missing key keeps success null rather than false.
        savedInstanceState?.let { savedState ->
            reviewed = savedState.getBoolean("REVIEWED")
            if (savedState.containsKey("SUCCESS"))
                success = savedState.getBoolean("SUCCESS")
            url = savedState.getString("argUrlString")
            item = savedState.getString("item")
            status = getObject(savedState, "STATUS", object : TypeToken<DownloadStatus>() {})
        }
    }

    fun checkProof() {
        // Posts cmdCheckProof only when requestReadWritePermission returns true; otherwise
        // onRequestPermissionsResult calls this method again once permission is granted.
        if (requestReadWritePermission(9002, "android.permission.WRITE_EXTERNAL_STORAGE"))
            Event("cmdCheckProof", url, extract = mirrorEdges).post()
    }

    /**
     * Last height sent in cmdSetPullOutPickerHeight; because it starts at 0, the first measured
     * nonzero height is always posted.
     */
    private var lastContentHeight = 0

    @SuppressLint("SetTextI18n")
    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdPrintPdfDownloadFail" -> if (isActive) {
                Event("cmdPrintPullOutPickerStillAlive").post()

                success = false
                status = event.payload as? DownloadStatus
                // A failure uses the URL inside the status when it is not blank and otherwise the
                // event's url, so a later checkProof sends that address.
                url = status?.url?.takeIf { it.isNotBlank() } ?: event.url

                // A failure without a DownloadStatus payload is treated as a cancelled request,
                // and the screen closes through end().
                if (status == null) {
                    toast(R.string.request_cancelled)
                    end()
                } else {
                    updateUi()

                    // For CONTACT failures, a snackbar offers help that opens the feedback form
                    // with the reason download_timeout.
                    if (status?.fileAction == FileAction.CONTACT) {
                        showSnackbar(status!!.title, -2, getColor(R.color.error), com.dorderio.core.base.getString(R.string.help)) {
                            activity?.showFeedbackForm { json ->
                                json.put("reason", "download_timeout")
                            }
                        }
                    }
                }
            }
            "cmdPrintPdfDownloaded" -> if (isActive &&
                    (event.payload as? PrintOrder)?.id == order.id) {
                Event("cmdPrintPullOutPickerStillAlive").post()

                success = true
                url = event.url
                item = event.item
                updateUi()

                // The proof counts as reviewed at once unless the toolbar activity reports
                // orientationLockedByCamera; a missing toolbar activity also counts as not locked.
                run {
                    if (getToolbarActivity()?.orientationLockedByCamera != true)
                        reviewed = true
                }
            }
            "cmdPrintPdfDownloadProgress" -> if (isActive) {
                Event("cmdPrintPullOutPickerStillAlive").post()

                // Progress resets the result to null, so the neutral panel shows the status
                // message.
                success = null
                status = event.payload as? DownloadStatus

                updateUi()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            9002 -> {
                // Denial marks the download as failed, which shows Retry; an empty grantResults
                // array changes nothing.
                if (permissionsDenied(grantResults)) {
                    success = false
                    updateUi()
                    toast(com.dorderio.core.base.formatString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppStrings.downloadsFolder))
                } else if (grantResults.isNotEmpty()) {
                    // Goes back to the preparing state and asks for the proof again now that
                    // access is granted.
                    success = null
                    updateUi()
                    checkProof()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("REVIEWED", reviewed)
        // Null values have their keys removed, so the restore in onCreate sees them as absent;
        // status is stored with putObject.
        success?.let { outState.putBoolean("SUCCESS", it) } ?: outState.remove("SUCCESS")
        url?.let { outState.putString("argUrlString", it) } ?: outState.remove("argUrlString")
        item?.let { outState.putString("item", it) } ?: outState.remove("item")
        if (status != null)
            putObject(outState, "STATUS", status!!)
        else
            outState.remove("STATUS")
    }

    override fun onStop() {
        // Leaving the screen after a successful download with a file counts as having reviewed it,
        // for example when a PDF viewer covers this screen.
        if (success == true && item != null)
            reviewed = true

        super.onStop()
    }

    /**
     * Holds the running pulse for each view id, so a new tap cancels the previous pulse on the
     * same view.
     */
    private val highlightAnimators = SparseArray<Animator>()
}
