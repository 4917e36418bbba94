package com.dorderio.app.viewmodel.qrcode

/** What a QR code holds; each mode asks for its [fields] and offers [extraFields] under "more info". */
enum class QrViewMode(val fields: List<QrViewTextField>, val extraFields: List<QrViewTextField> = emptyList()) {
    Url(listOf(QrViewTextField.Url)),
    Text(listOf(QrViewTextField.Text)),
    Email(listOf(QrViewTextField.Email)),
    Phone(listOf(QrViewTextField.Phone)),
    ContactCard(
        listOf(QrViewTextField.FirstName, QrViewTextField.LastName, QrViewTextField.Phone, QrViewTextField.Email),
        listOf(QrViewTextField.Organization, QrViewTextField.WebsiteLink, QrViewTextField.Address, QrViewTextField.Birthday, QrViewTextField.Note)
    )
}

/** The text fields of the QR dialog (the name, split, is the label's string resource: WebsiteLink -> website_link). */
enum class QrViewTextField { Url, Text, Email, Phone, FirstName, LastName, Organization, WebsiteLink, Address, Birthday, Note }

/** A sheet over the dialog. */
enum class QrViewModal { MoreInfoSheet }

data class QrFieldState(val text: String = "", val visible: Boolean = false, val error: Boolean = false)

/**
 * The QR dialog as shown: the [mode] and its [fields], how much of the code's capacity the content
 * takes ([progress], percent), whether the content may be saved and what the preview page ([html])
 * shows (the code when [showQr], with the logo [logoUrl] in its middle, and the text when [showLink]).
 * A contact card is a premium feature: [proLocked] for a free user.
 */
data class QrViewState(
    val mode: QrViewMode,
    val fields: Map<QrViewTextField, QrFieldState>,
    val progress: Int,
    val advancedVisible: Boolean,
    val proLocked: Boolean,
    val saveEnabled: Boolean,
    val premium: Boolean,
    val logoVisible: Boolean,
    val showLink: Boolean,
    val showQr: Boolean,
    val html: String,
    val logoUrl: String,
    val modal: QrViewModal?,
    val extraFields: List<QrViewTextField>,
    /** The text the code encodes. */
    val content: String
)

/** What the user does in the QR dialog. */
sealed interface QrViewActions {
    /** Works the preview out again (after the pending field edits were sent). */
    object Refresh : QrViewActions
    data class FieldChanged(val field: QrViewTextField, val text: String) : QrViewActions
    /** Adds [field] from the "more info" sheet, empty. */
    data class ClearField(val field: QrViewTextField) : QrViewActions
    object DismissSheet : QrViewActions
    object ShowMoreInfo : QrViewActions
    data class SetMode(val mode: QrViewMode) : QrViewActions
    object ToggleAdvanced : QrViewActions
    object ToggleLink : QrViewActions
    object ToggleQr : QrViewActions
    /** The logo in the middle of the code; "" removes it. */
    data class SetLogo(val url: String) : QrViewActions
}
