/*
 * Describes each editable brand-kit profile field as an enum entry, reads its stored value, and
 * edits either one field or a whole group in a dialog. Group entries (empty key), NAME and
 * ADDRESS, build their value from their children in resolveValue, while leaf entries read the
 * newest custom asset for their key and otherwise fall back to the user-asset context. edit builds
 * one text input per field and prefills it from cached values or defaults. It keeps composite
 * fields such as FULL_NAME filled from their parts until the user types into them. On save, only
 * changed values go to updateUserDetails, and andDo runs once that update succeeds.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.Analytics
import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.view.get
import assets.AssetItem
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.containsSupportedLogograms
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userCountryCode
import com.dorderio.app.utilities.userLocale
import com.dorderio.core.util.alertBuilder
import com.dorderio.core.util.changeVisibility
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflate
import com.dorderio.core.util.inflateChild
import com.dorderio.core.util.onImeDone
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.sanitized
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.core.base.prefs as defaultPrefs
import com.dorderio.core.base.resString as stringResource
import com.dorderio.core.base.getString as stringValue
import com.dorderio.core.util.clearError as removeError
import com.dorderio.core.util.showError
import java.util.Locale

/**
 * parent links a leaf to its group, autoFilledBy lists the sibling fields whose text is joined to
 * prefill this field in the edit dialog, and canBeEmpty false makes save reject blank input for
 * that field.
 */
enum class BrandKitField(
    val key: String = "",
    private val inputFlags: Int = 0,
    private val titleId: Int? = null,
    private val autoFillHint: String? = null,
    val parent: BrandKitField? = null,
    private val autoFilledBy: List<BrandKitField>? = null,
    private val canBeEmpty: Boolean = true,
    private val staticTitle: String? = null
) {
    /**
     * Group entries leave key empty, which is what isGroup tests; their children point back
     * through parent.
     */
    NAME(titleId = R.string.name),
        FIRST_NAME("first_name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.first_name, "personGivenName", NAME),
        MIDDLE_NAME("middle_name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.middle_name, "personMiddleName", NAME),
        LAST_NAME("last_name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.last_name, "personFamilyName", NAME),
        /**
         * Prefilled in the dialog from first, middle and last name, and must not be saved blank.
         */
        FULL_NAME("full_name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.full_name, "personName", NAME, listOf(FIRST_NAME, MIDDLE_NAME, LAST_NAME), false),
    ADDRESS(titleId = R.string.address),
        STREET("street", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.street_address, "streetAddress", ADDRESS),
        CITY("city", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.city, "addressLocality", ADDRESS),
        STATE("state", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.state, "addressRegion", ADDRESS),
        POSTCODE("postcode", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, R.string.acc_label_zip, "postalCode", ADDRESS),
        COUNTRY("country", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.country, "addressCountry", ADDRESS) {
            // A stored country code becomes a display name in the default locale, for example "de"
            // is upper-cased to "DE" and gives "Germany" in an English locale. Without a code, the
            // country of the user's locale is used.
            override val defaultValue: String?
                get() = userCountryCode()?.let { country ->
                    when (country) {
                        "AP" -> "Asia/Pacific Region"
                        else -> Locale("", country.upperCaseLocaleIndependent()).displayCountry
                    }
                } ?: userLocale().displayCountry
        },
        /**
         * Prefilled from STREET, while ADDRESS_LINE_2 joins city, state and postcode with spaces,
         * for example "Springfield IL 62701".
         */
        ADDRESS_LINE_1("address_line_1", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.address_line_1, "streetAddress", ADDRESS, listOf(STREET), false),
        ADDRESS_LINE_2("address_line_2", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.address_line_2, "extendedAddress", ADDRESS, listOf(CITY, STATE, POSTCODE), false),
    EMAIL("email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.string.e_mail, "emailAddress") {
        // Used only to prefill the dialog when no cached value exists; it is never written back
        // unless the user saves it.
        override val defaultValue: String?
            get() = defaultPrefs().stringValue("user_email")
    },
    PHONE("phone", InputType.TYPE_CLASS_PHONE, R.string.phone_number, "phoneNumber"),
    MOBILE("mobile", InputType.TYPE_CLASS_PHONE, R.string.mobile_number, "phoneNumberDevice"),
    WEBSITE("website", InputType.TYPE_TEXT_VARIATION_URI, R.string.website_url),
    INSTAGRAM("instagram", InputType.TYPE_TEXT_VARIATION_URI, R.string.instagram),
    FACEBOOK("facebook", InputType.TYPE_TEXT_VARIATION_URI, R.string.facebook),
    TWITTER("twitter", InputType.TYPE_TEXT_VARIATION_URI, R.string.twitter),
    /**
     * These entries have no title resource, so title falls back to the app's display name.
     */
    LINKEDIN("linkedin", InputType.TYPE_TEXT_VARIATION_URI, staticTitle = App.LINKEDIN.displayName()),
    YOUTUBE("company_youtube", InputType.TYPE_TEXT_VARIATION_URI, staticTitle = App.YOUTUBE.displayName()),
    JOB_TITLE("occupation", InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.job_title),
    ABOUT_ME("bio", InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.about_me),
    SLOGAN_SHORT("slogan_short", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.tagline),
    SLOGAN_MEDIUM("slogan_medium", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.slogan),
    SLOGAN_LONG("slogan_long", InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.vision);

    open val defaultValue: String?
        get() = null

    /**
     * True only for NAME and ADDRESS, the two entries declared without a key.
     */
    val isGroup get() = key.isEmpty()

    /**
     * Scans all entries on every access and keeps declaration order, so NAME yields FIRST, MIDDLE,
     * LAST, FULL_NAME.
     */
    val children get() = values().filter { it.parent == this }

    /**
     * The resource title wins over staticTitle, and an entry with neither shows an empty title.
     */
    val title get() = titleId?.let(::stringResource) ?: staticTitle ?: ""

    /**
     * Null when Cache has no custom assets, otherwise the same result as resolveValue on them.
     */
    val cachedValue: String?
        get() = Cache.customAssets()?.let { resolveValue(it) }

    fun resolveValue(customAssets: Map<String, Collection<String>>): String? {
        return if (!isGroup) {
            // The last entry for the key is taken as the current value; an empty collection falls
            // through to the user-asset lookup.
            customAssets[key]?.lastOrNull()?.let { return it }

            val context = BrandKitContext.USER_ASSETS
            // Returns null when the context has no content for the key or no asset for it.
            val directContent = context.contentFor(key)?.assetFor(context) as AssetItem? ?: return null

            return directContent.text?.sanitized()
        } else {
            StringBuilder().apply {
                if (this@BrandKitField == NAME) {
                    val fullName = FULL_NAME.resolveValue(customAssets)
                    append(fullName.orEmpty())
                    // The parts are assembled only when no full name is stored.
                    if (isEmpty()) {
                        val lastName = LAST_NAME.resolveValue(customAssets)
                        val orderedChildren =
                            if (lastName?.containsSupportedLogograms() == true) children.reversed() else children
                        for (child in orderedChildren.asSequence().filter { it.autoFilledBy == null }) {
                            val value = child.resolveValue(customAssets)
                            if (value != null && value.isNotEmpty()) {
                                // Each part is followed by a space. First "Ana", no middle, last
                                // "Lee" gives "Ana Lee " until the trailing space is removed
                                // below.
                                append(child.resolveValue(customAssets)).apply {
                                    if (isNotEmpty())
                                        append(' ')
                                }
                            }
                        }
                    }
                } else if (this@BrandKitField == ADDRESS) {
                    // The newline is added only when both address lines are non-empty, for example
                    // "1 Main St\nSpringfield IL".
                    append(ADDRESS_LINE_1.resolveValue(customAssets).orEmpty()).apply {
                        if (isNotEmpty() && !ADDRESS_LINE_2.resolveValue(customAssets).isNullOrEmpty())
                            append('\n')
                    }
                    append(ADDRESS_LINE_2.resolveValue(customAssets).orEmpty())
                }
            }.toString().removeSuffix(" ").takeIf { it.isNotEmpty() }
        }
    }

    fun edit(activity: Activity, value: String?, andDo: () -> Unit) {
        val fields = if (isGroup) children else listOf(this)
        // Group edits ignore the passed value and load each child's cached value instead.
        val currentValues = if (isGroup) fields.map { it.cachedValue } else listOf(value)

        val view = activity.inflate(R.layout.dialog_edit_field)

        val llContent: ViewGroup = view.findViewById(R.id.llContent)

        val progressMain: View = view.findViewById(R.id.progressMain)

        val etViews = mutableListOf<EditText>()
        for (field in fields) {
            // One input row per field is attached in field order, so child i of llContent matches
            // fields[i].
            llContent.inflateChild(R.layout.item_field, true)
        }

        for ((i, field) in fields.withIndex()) {
            val parentField = if (field.parent != null)
                // Finds the composite field this one feeds, such as FIRST_NAME to FULL_NAME or
                // CITY to ADDRESS_LINE_2; fields without a parent get none.
                values().firstOrNull { it.autoFilledBy?.contains(field) == true }
            else
                null

            val view = llContent[i] as TextInputLayout
            val etView = view.editText!!

            brandKit.fieldList.button.set(etView, field.key)
            // Fall back to the text class when no input class is set
            etView.inputType = field.inputFlags.let {
                // FIRST_NAME's flags have none of the low three bits set, so TYPE_CLASS_TEXT is
                // added, while PHONE's TYPE_CLASS_PHONE passes unchanged.
                if (it and 7 <= 0) it or InputType.TYPE_CLASS_TEXT else it
            }
            // setAutofillHints exists only from API 26, so older devices skip the hint.
            if (field.autoFillHint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                etView.setAutofillHints(field.autoFillHint)
            }

            if (i == fields.lastIndex)
                // Only the last input gets the Done action, which the onImeDone handler below
                // turns into a save.
                etView.imeOptions = EditorInfo.IME_ACTION_DONE

            view.hint = field.title
            // Defaults apply only when no explicit value was passed, so a single-field edit with a
            // value never shows a default.
            etView.setText(currentValues[i] ?: if (value == null) field.defaultValue else null)

            if (field.autoFilledBy != null) {
                if (etView.textString().isEmpty())
                    // A tag of true marks a composite field that may still be overwritten by its
                    // parts; any change to its text clears it.
                    etView.tag = true // So that we know it hasn't been manually edited

                etView.onTextChanged { _, _, _, _ ->
                    if (etView.tag == true) etView.tag = false
                }
            }

            if (parentField != null) {
                etView.onTextChanged { text, _, _, _ ->
                    (etViews[fields.indexOf(parentField)]).let { parentView ->
                        if (parentView.tag == true) {
                            // The tag is cleared before setText so the parent's own listener
                            // leaves it alone, then set back to true afterwards.
                            parentView.tag = false

                            val autoFillKeys =
                                if (parentField == FULL_NAME && text.toString().containsSupportedLogograms())
                                    // Typing logograms reverses the join order to last, middle,
                                    // first.
                                    parentField.autoFilledBy!!.reversed()
                                else
                                    parentField.autoFilledBy!!

                            val static = autoFillKeys.joinToString(" ") { key ->
                                val keyView = etViews.getOrNull(fields.indexOf(key))
                                // The view being edited uses the new text from the callback; parts
                                // without a view count as empty.
                                if (keyView == etView) text else keyView?.textString().orEmpty()
                            }

                            // Collapses the gaps left by empty parts and trims the ends, so "Ana",
                            // "" and "Lee" give "Ana  Lee" and then "Ana Lee".
                            val static2 = static.replace(Regex("  +"), " ").trim()

                            parentView.setText(static2)
                            parentView.tag = true // Keep auto filling on further edits
                        }
                    }
                }
            }

            etViews += etView
        }

        val dialog = alertBuilder(activity) { setView(view) }.showDialog()

        val save: () -> Unit = {
            val values = arrayListOf<String?>()
            var hasEmptyError = false

            for ((i, etView) in etViews.withIndex()) {
                // Clears errors from an earlier attempt so only the current problems are shown.
                etView.removeError()

                val currentValue = currentValues[i]

                val newValue = etView.textString()

                // Each view adds exactly one entry, keeping values aligned with fields by index;
                // null means nothing to send.
                values += if (newValue.isEmpty() && !fields[i].canBeEmpty) {
                    etView.showError(R.string.must_not_be_empty)
                    hasEmptyError = true
                    null
                } else if (newValue == currentValue) {
                    null
                } else if (newValue.isEmpty()) {
                    // Blank input is sent as an empty string only when it clears an existing
                    // value, so a field that was already empty is not resent.
                    if (!currentValue.isNullOrEmpty()) newValue else null
                } else {
                    newValue
                }
            }

            if (!hasEmptyError) {
                progressMain.changeVisibility(View.VISIBLE)

                // Pairs each changed field's key with its new value for updateUserDetails.
                val fieldValues = buildList {
                    for ((i, value) in values.withIndex()) {
                        if (value != null)
                            add(fields[i].key to value)
                    }
                }

                if (fieldValues.isNotEmpty()) {
                    // On failure the spinner is hidden and the dialog stays open so the user can
                    // retry.
                    activity.updateUserDetails(*fieldValues.toTypedArray(), onError = { _ ->
                        progressMain.changeVisibility(View.GONE)
                        true
                    }) {
                        // The destructuring takes the key from each pair, so every changed field
                        // is tracked once.
                        for ((key) in fieldValues) {
                            Analytics.track(key)
                        }
                        dialog?.dismissSafely()
                        andDo()
                    }
                } else {
                    // With nothing changed, the dialog closes without an update and andDo is not
                    // called.
                    progressMain.changeVisibility(View.GONE)
                    dialog?.dismissSafely()
                }
            }
        }

        etViews.last().onImeDone { save() }
        // getButton only returns a button once the dialog is shown, so this is attached after
        // showDialog; save closes the dialog only when the update succeeds or nothing changed.
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { save() }
    }

    companion object
}
