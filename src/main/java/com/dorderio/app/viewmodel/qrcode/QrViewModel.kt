/*
 * Runs the QR dialog as a reducer: send passes each action through reduce, and every resulting
 * state goes through derive. derive recomputes field errors, the encoded content, the QR matrix,
 * the HTML preview, capacity progress and the save and lock flags. The single MutableStateFlow is
 * the only shared state and is exposed read-only. initial builds a fresh state for a mode and is
 * used at start, by resetState and by SetMode. SetMode keeps only the advanced, link, QR and logo
 * choices.
 */
package com.dorderio.app.viewmodel.qrcode

import android.text.TextUtils
import android.util.Patterns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds the QR dialog's state and works each action into the next one. [freeUser]: contact cards are locked. */
class QrViewModel(private val freeUser: () -> Boolean) {
    /**
     * The dialog opens in Url mode.
     */
    private val mutableState = MutableStateFlow(initial(QrViewMode.Url))

    val state: StateFlow<QrViewState> get() = mutableState

    fun send(action: QrViewActions) {
        // The whole state is replaced, and StateFlow skips emitting a value equal to the current
        // one.
        mutableState.value = reduce(mutableState.value, action)
    }

    /** Empties the fields of the current mode. */
    fun resetState() {
        mutableState.value = initial(mutableState.value.mode)
    }

    /**
     * Every field gets an entry, but only the mode's own fields are visible; extra fields stay
     * hidden until added. The code starts shown, the link hidden and no logo set.
     */
    private fun initial(mode: QrViewMode) = derive(
        QrViewState(mode, QrViewTextField.values().associateWith { QrFieldState(visible = it in mode.fields) }, 0, false, false, false, false,
            true, false, true, "", "", null, mode.extraFields, "")
    )

    /**
     * derive wraps every branch, so even Refresh recomputes the content and preview.
     */
    private fun reduce(s: QrViewState, action: QrViewActions): QrViewState = derive(when (action) {
        QrViewActions.Refresh -> s
        is QrViewActions.FieldChanged -> s.copy(fields = s.fields + (action.field to s.fields.getValue(action.field).copy(text = action.text)))
        is QrViewActions.ClearField -> s.copy(fields = s.fields + (action.field to QrFieldState(visible = true)), extraFields = s.extraFields - action.field, modal = null)
        QrViewActions.DismissSheet -> s.copy(modal = null)
        // The sheet opens only while extra fields remain to add; ClearField removes each added
        // field from extraFields.
        QrViewActions.ShowMoreInfo -> if (s.extraFields.isEmpty()) s else s.copy(modal = QrViewModal.MoreInfoSheet)
        is QrViewActions.SetMode -> initial(action.mode).copy(advancedVisible = s.advancedVisible, showLink = s.showLink, showQr = s.showQr, logoUrl = s.logoUrl)
        QrViewActions.ToggleAdvanced -> s.copy(advancedVisible = !s.advancedVisible)
        QrViewActions.ToggleLink -> s.copy(showLink = !s.showLink)
        QrViewActions.ToggleQr -> s.copy(showQr = !s.showQr)
        is QrViewActions.SetLogo -> s.copy(logoUrl = action.url)
    })

    /** Validates the fields, then works out the content, the preview and what may be saved. */
    private fun derive(s: QrViewState): QrViewState {
        // Only a visible, non-empty field can be in error, and validation uses the trimmed text.
        val fields = s.fields.mapValues { (key, f) -> f.copy(error = f.visible && f.text.isNotEmpty() && !valid(key, f.text.trim())) }
        // A hidden field reads as empty, so text left in it never reaches the content.
        fun text(key: QrViewTextField) = fields.getValue(key).takeIf { it.visible }?.text?.trim().orEmpty()
        val content = when (s.mode) {
            QrViewMode.Url -> text(QrViewTextField.Url)
            QrViewMode.Text -> text(QrViewTextField.Text)
            // An empty address gives "" rather than a bare "mailto:", so no code is made.
            QrViewMode.Email -> text(QrViewTextField.Email).takeIf { it.isNotEmpty() }?.let { "mailto:$it" }.orEmpty()
            QrViewMode.Phone -> text(QrViewTextField.Phone).takeIf { it.isNotEmpty() }?.let { "tel:$it" }.orEmpty()
            QrViewMode.ContactCard -> mecard(::text)
        }
        // The matrix is null when the content is empty or encode rejects it, for example when it
        // is too long.
        val matrix = content.takeIf { it.isNotEmpty() }?.let { QrMatrix.encode(it) }
        // Saving needs a code, no field errors and at least one of the code or the link shown.
        val ok = matrix != null && fields.values.none { it.error } && (s.showQr || s.showLink)
        val proLocked = s.mode == QrViewMode.ContactCard && freeUser()
        val html = if (matrix == null || !(s.showQr || s.showLink)) "" else buildString {
            append("<html><body style=\"margin:0;text-align:center;font-family:sans-serif\">")
            if (s.showQr) {
                append("<div style=\"position:relative;display:inline-block;width:80%\">").append(matrix.toSvg())
                // The logo is HTML-escaped and centred at 20% of the code's width, from 40% to 60%
                // on each axis.
                if (s.logoUrl.isNotEmpty()) append("<img src=\"${TextUtils.htmlEncode(s.logoUrl)}\" style=\"position:absolute;left:40%;top:40%;width:20%;height:20%\"/>")
                append("</div>")
            }
            if (s.showLink) append("<p>").append(TextUtils.htmlEncode(content)).append("</p>")
            append("</body></html>")
        }
        // progress uses integer maths on the UTF-8 size, so 107 bytes gives 107*100/213 = 50; it
        // can exceed 100.
        return s.copy(
            fields = fields, content = content, proLocked = proLocked, saveEnabled = ok, html = html,
            progress = content.toByteArray().size * 100 / MAX_BYTES, logoVisible = s.showQr,
            premium = s.mode == QrViewMode.ContactCard || s.logoUrl.isNotEmpty()
        )
    }

    /**
     * Only the URL, website, e-mail and phone fields are checked; the others are always valid.
     */
    private fun valid(key: QrViewTextField, text: String) = when (key) {
        QrViewTextField.Url, QrViewTextField.WebsiteLink -> Patterns.WEB_URL.matcher(text).matches()
        QrViewTextField.Email -> Patterns.EMAIL_ADDRESS.matcher(text).matches()
        QrViewTextField.Phone -> Patterns.PHONE.matcher(text).matches()
        else -> true
    }

    /** A contact as a MECARD ("" while it has no name, number or e-mail). */
    private fun mecard(text: (QrViewTextField) -> String): String {
        // Prefixes a backslash to each backslash, semicolon, comma or colon: "A;B" becomes "A\;B".
        fun esc(v: String) = v.replace(Regex("([\\\\;,:])"), "\\\\$1")
        // N joins last name then first name with a comma, skipping empty ones. BDAY keeps only
        // digits and is not escaped. Empty entries are dropped.
        val parts = listOf(
            "N" to listOf(text(QrViewTextField.LastName), text(QrViewTextField.FirstName)).filter { it.isNotEmpty() }.joinToString(",") { esc(it) },
            "TEL" to esc(text(QrViewTextField.Phone)), "EMAIL" to esc(text(QrViewTextField.Email)),
            "ORG" to esc(text(QrViewTextField.Organization)), "URL" to esc(text(QrViewTextField.WebsiteLink)),
            "ADR" to esc(text(QrViewTextField.Address)), "BDAY" to text(QrViewTextField.Birthday).filter { it.isDigit() },
            "NOTE" to esc(text(QrViewTextField.Note))
        ).filter { it.second.isNotEmpty() }
        // Without a name, phone or e-mail the card is "", so derive makes no code.
        if (parts.none { it.first in setOf("N", "TEL", "EMAIL") }) return ""
        // First name "Ann" and phone "123" give "MECARD:N:Ann;TEL:123;;".
        return "MECARD:" + parts.joinToString("") { "${it.first}:${it.second};" } + ";"
    }

    private companion object {
        /** The most a code holds (version 10, level M). */
        const val MAX_BYTES = 213
    }
}
