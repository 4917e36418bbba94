/*
 * Builds the mode radio buttons and one text field per QrViewTextField from the enums, and turns
 * each user action into a QrViewActions message for viewModel. Field edits are debounced per field
 * through jobs before FieldChanged is sent. The view model's state flow is collected in the
 * fragment's lifecycleScope and each state that differs from the previous one goes to renderState.
 * Save reads the latest state after awaitJobs, posts the result as an event and dismisses the
 * dialog.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.splitCamelCase
import com.dorderio.app.viewmodel.qrcode.QrViewActions
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.dorderio.app.viewmodel.qrcode.QrViewTextField
import com.dorderio.core.base.resourceByName
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.textString
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The QR code dialog: the user picks what the code holds (a link, text, an e-mail address, a phone
 * number or a contact card), fills its fields and sees the code; Save sends the code to the open
 * design ("cmdQrCodeCreated": the encoded text and the preview page). A contact card is locked for
 * free users, whose Save opens the upgrade. The view model's state is drawn by renderState.
 */
class QrCode : DialogScreenFragment() {
    override fun layoutId(): Int = R.layout.dialog_qr_code

    /**
     * The free-user check is passed as a lambda, so its answer is read whenever the view model
     * calls it, not once when the fragment is built.
     */
    val viewModel = QrViewModel { isFreeUser() }
    val fieldModel: QrViewModel get() = viewModel

    /** The pending (debounced) edit of each field. */
    val jobs = mutableMapOf<QrViewTextField, Job>()

    var renderedState: QrViewState? = null
    /**
     * Set just before dismiss after a successful save.
     */
    var waitingForReset = false

    /**
     * One input layout per field, filled in onCreateView and cleared all together by updateMode.
     */
    val textLayouts = mutableMapOf<QrViewTextField, TextInputLayout?>()
    lateinit var progressLabel: TextView
    lateinit var progressBar: ProgressBar
    lateinit var arrowView: View
    lateinit var advancedContainer: View
    lateinit var upgradeButton: MaterialButton
    lateinit var proBadge: TextView
    lateinit var logoContainer: View
    lateinit var linkToggle: View
    lateinit var qrToggle: View
    lateinit var contentWebView: WebView
    lateinit var contentPlaceholder: View
    lateinit var logoImage: ImageView
    lateinit var logoLabel: TextView
    private lateinit var modes: RadioGroup

    override fun onCreateView(savedInstanceState: Bundle?) {
        val root = requireView()
        progressLabel = root.findViewById(R.id.tvQrFill)
        progressBar = root.findViewById(R.id.pbQrFill)
        arrowView = root.findViewById(R.id.ivQrArrow)
        advancedContainer = root.findViewById(R.id.llQrAdvanced)
        upgradeButton = root.findViewById(R.id.bQrSave)
        proBadge = root.findViewById(R.id.tvQrPro)
        logoContainer = root.findViewById(R.id.llQrLogo)
        linkToggle = root.findViewById(R.id.cbQrShowLink)
        qrToggle = root.findViewById(R.id.cbQrShowQr)
        contentWebView = root.findViewById(R.id.wvQrPreview)
        contentPlaceholder = root.findViewById(R.id.tvQrPlaceholder)
        logoImage = root.findViewById(R.id.ivQrLogo)
        logoLabel = root.findViewById(R.id.tvQrLogo)
        modes = root.findViewById(R.id.rgQrMode)

        // Each button carries its mode as tag, which the check listener reads back; ids are
        // generated because the buttons are made in code.
        for (mode in QrViewMode.values()) modes.addView(RadioButton(requireContext()).apply {
            id = View.generateViewId()
            tag = mode
            text = label(mode.name)
        })
        modes.setOnCheckedChangeListener { group, id ->
            val mode = group.findViewById<View>(id)?.tag as? QrViewMode
            // Comparing with the current mode means a check made to match the state, as in
            // updateMode, sends nothing back to the view model.
            if (mode != null && mode != viewModel.state.value.mode) viewModel.send(QrViewActions.SetMode(mode))
        }

        val fields = root.findViewById<LinearLayout>(R.id.llQrFields)
        for (field in QrViewTextField.values()) {
            val layout = TextInputLayout(requireContext())
            val editText = EditText(requireContext())
            layout.addView(editText)
            layout.hint = label(field.name)
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    val typed = s.toString()
                    // Example: typing "a" then "b" within 300 ms cancels the job for "a", so only
                    // FieldChanged with "ab" is sent, 300 ms after the "b".
                    jobs[field]?.cancel()
                    // Sent 300 ms after the last edit, if the text is still what was typed then.
                    jobs[field] = lifecycleScope.launch {
                        delay(300L)
                        // The compare drops a value the field no longer holds, such as one from a
                        // job that was not cancelled in time.
                        if (typed == editText.textString()) viewModel.send(QrViewActions.FieldChanged(field, typed))
                    }
                }
            })
            fields.addView(layout)
            textLayouts[field] = layout
        }

        root.findViewById<View>(R.id.bQrMoreInfo).setOnClickListener { viewModel.send(QrViewActions.ShowMoreInfo) }
        root.findViewById<View>(R.id.llQrAdvancedHeader).setOnClickListener { viewModel.send(QrViewActions.ToggleAdvanced) }
        linkToggle.setOnClickListener { viewModel.send(QrViewActions.ToggleLink) }
        qrToggle.setOnClickListener { viewModel.send(QrViewActions.ToggleQr) }
        logoContainer.setOnClickListener {
            // With a logo set, a tap removes it by sending an empty URL; without one it opens the
            // image chooser, whose pick arrives in onActivityResult.
            if (viewModel.state.value.logoUrl.isNotEmpty()) viewModel.send(QrViewActions.SetLogo(""))
            else startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null), REQUEST_LOGO)
        }
        upgradeButton.setOnClickListener { save() }

        (viewModel.state as Flow<QrViewState>).distinctUntilChanged { old, new -> old == new }
            .onEach { renderState(it) }.launchIn(lifecycleScope)
    }

    /** Shows the fields and choice of [mode]. */
    fun updateMode(mode: QrViewMode) {
        (0 until modes.childCount).map { modes.getChildAt(it) }.firstOrNull { it.tag == mode }?.let { modes.check(it.id) }
        // Clearing fires each field's watcher, so a FieldChanged with empty text follows 300 ms
        // later for every field.
        for (layout in textLayouts.values) layout?.editText?.text?.clear()
    }

    private fun save() {
        val state = viewModel.state.value
        // A locked mode, the contact card for free users, opens the upgrade screen instead of
        // saving.
        if (state.proLocked) {
            openUpgradeScreen(lifecycleActivity, "QR code contact card")
            return
        }
        lifecycleScope.launch {
            awaitJobs()
            // Read again after awaitJobs, since a field edit sent in the meantime can change
            // content, html and saveEnabled.
            val done = viewModel.state.value
            // When saving is not enabled nothing is posted and the dialog stays open.
            if (done.saveEnabled) {
                Event("cmdQrCodeCreated", done.content, data = done.html).post()
                waitingForReset = true
                dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed pick from the chooser started with REQUEST_LOGO sets the logo, passed
        // on as the URI string.
        if (requestCode == REQUEST_LOGO && resultCode == Activity.RESULT_OK) data?.data?.let { viewModel.send(QrViewActions.SetLogo(it.toString())) }
    }

    /** A field's or mode's label: its string (WebsiteLink -> website_link), else its split name. */
    private fun label(name: String): String = name.splitCamelCase(" ").let { words ->
        words.lowercase().replace(" ", "_").resourceByName("string").takeIf { it != 0 }?.let { getString(it) } ?: words
    }

    private companion object {
        /**
         * The request code that ties the chooser's result to this dialog in onActivityResult.
         */
        const val REQUEST_LOGO = 9301
    }
}
