/*
 * Drives a registration form: it wires pickers, consent checkboxes and the register button, then
 * hands validated input to the implementing screen's register. The selected language and country
 * codes live in the EditText tags, while their text only shows labels. Tags come from saved state,
 * from detection at first launch, or from picker events routed through onEventMainThread.
 * updateConsent sets the three consent checkboxes from the country, both at first detection and
 * after a country is picked.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.activity.showDialogScreen
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.SignInActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.checkGdprMayApply
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchLanguage
import com.dorderio.app.utilities.fetchLanguageAndCountry
import com.dorderio.app.utilities.guessConsent
import com.dorderio.app.utilities.isGdprCountry
import com.dorderio.app.utilities.launchSuspending
import com.dorderio.app.utilities.updateCookies
import com.dorderio.core.base.editPrefs
import com.dorderio.core.base.formatString
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putSet
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.getLabelWithFlag
import com.dorderio.core.util.toObject
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastAt
import com.dorderio.menus.R
import org.json.JSONArray

/**
 * Registration form behaviour shared by the screens that implement it.
 */
interface Registration {
  /**
   * Intent extra keys; when present at first creation, they override the matching checkbox.
   */
  companion object {
    const val CONSENT_EMAIL = "CONSENT_EMAIL"
    const val CONSENT_TERMS = "CONSENT_TERMS"
    const val CONSENT_PRIVACY = "CONSENT_PRIVACY"
  }

  val contextActivity: SignInActivity

  /**
   * The tag holds the selected code and the text holds only the label; onRegisterClicked and
   * onSaveInstanceState read the tag.
   */
  val rEtLanguage: EditText
  val rEtCountry: EditText

  val rLlTerms: View
  val rCbTerms: CheckBox
  val rTvTerms: TextView

  val rLlPrivacy: View
  val rCbPrivacy: CheckBox
  val rTvPrivacy: TextView

  val rCbEmailNotifications: CheckBox

  val rBRegister: Button

  /**
   * Must run once the views exist, since every listener and the initial field values are set here.
   */
  @SuppressLint("ClickableViewAccessibility")
  fun onCreateView(savedInstanceState: Bundle?) {
    rEtLanguage.setOnTouchListener { view, event -> showLanguagePicker(view, event) }
    rEtCountry.setOnTouchListener { view, event -> showCountryPicker(view, event) }

    // On recreation only the tags are restored from the bundle; this block sets no text and does
    // not call updateConsent.
    if (savedInstanceState != null) {
      val languageCode = savedInstanceState.getString("language_code")
      val countryCode = savedInstanceState.getString("country_code")

      rEtLanguage.tag = languageCode
      rEtCountry.tag = countryCode
    } else {
      // First launch: the detected codes are shown with flag labels at once, then each is refined
      // separately below.
      contextActivity.fetchLanguageAndCountry { languageCode, countryCode ->
        rEtLanguage.tag = languageCode
        rEtCountry.tag = countryCode

        rEtLanguage.setText(getLabelWithFlag(languageCode))
        rEtCountry.setText(getLabelWithFlag(countryCode))

        if (languageCode.isNotEmpty()) {
          // The supported language list is fetched first, so it is stored before fetchLanguage
          // resolves the detected code.
          FirestarterK<JSONArray>(
            contextActivity,
            "config/languages.json",
            env = "https://static.cdn.example/assets/"
          ) {
            // Remember the available languages before resolving the detected one
            val supportedLanguages = it.result?.let { array -> array.toString().toObject<Set<String>>() }
            // A missing or unparsable result leaves the stored set untouched.
            if (supportedLanguages != null) {
              prefs().putSet("prefsKeySupportedLanguages", supportedLanguages)
            }

            contextActivity.fetchLanguage(languageCode, true) { language ->
              rEtLanguage.tag = language.code
              rEtLanguage.setText(language.label)
            }
          }
        }

        // An empty detected country skips the label lookup, but updateConsent still runs with it.
        if (countryCode.isNotEmpty()) {
          contextActivity.fetchCountry(countryCode) {
            rEtCountry.setText(it.label)
          }
        }

        updateConsent(countryCode)
      }
    }

    rCbEmailNotifications.text = formatString(
      R.string.s_can_contact_me_via_email_you_can_always_change_this_later,
      Constants.appName
    )

    rTvTerms.text = fromHtml(formatString(R.string.i_accept_the_s_terms_of_service, Constants.termsUrl))
    rTvPrivacy.text = fromHtml(formatString(R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out, Constants.privacyUrl))

    // Links open in the in-app web view
    SelectableLinkMovementMethod.apply<WebContainerActivity>(contextActivity, rTvTerms, false)
    SelectableLinkMovementMethod.apply<WebContainerActivity>(contextActivity, rTvPrivacy, false)

    rLlTerms.setOnClickListener { toggleTermsRow() }
    rLlPrivacy.setOnClickListener { togglePrivacyRow() }

    rTvTerms.setOnClickListener { toggleTermsLink() }
    rTvPrivacy.setOnClickListener { togglePrivacyLink() }

    rBRegister.setOnClickListener { onRegisterClicked() }

    // Extras apply only on a fresh start, so a restored form keeps the user's own checkbox
    // choices.
    if (savedInstanceState == null) {
      if (contextActivity.intent.hasExtra(Registration.CONSENT_EMAIL))
        rCbEmailNotifications.isChecked = contextActivity.intent.getBooleanExtra(Registration.CONSENT_EMAIL, false)

      if (contextActivity.intent.hasExtra(Registration.CONSENT_TERMS))
        rCbTerms.isChecked = contextActivity.intent.getBooleanExtra(Registration.CONSENT_TERMS, false)

      if (contextActivity.intent.hasExtra(Registration.CONSENT_PRIVACY))
        rCbPrivacy.isChecked = contextActivity.intent.getBooleanExtra(Registration.CONSENT_PRIVACY, false)
    }
  }

  /**
   * Consuming ACTION_UP opens the picker dialog instead of editing text; other actions return
   * false so the field still handles them.
   */
  private fun showLanguagePicker(view: View, event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_UP) {
      contextActivity.showDialogScreen(DialogScreen.LANGUAGE_PICKER)
      view.performClick()
      return true
    }
    return false
  }

  private fun showCountryPicker(view: View, event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_UP) {
      contextActivity.showDialogScreen(DialogScreen.COUNTRY_PICKER)
      view.performClick()
      return true
    }
    return false
  }

  /**
   * The row click and the label click (toggleTermsLink) both flip the same checkbox.
   */
  private fun toggleTermsRow() {
    rCbTerms.isChecked = !rCbTerms.isChecked
  }

  private fun togglePrivacyRow() {
    rCbPrivacy.isChecked = !rCbPrivacy.isChecked
  }

  private fun toggleTermsLink() {
    rCbTerms.isChecked = !rCbTerms.isChecked
  }

  private fun togglePrivacyLink() {
    rCbPrivacy.isChecked = !rCbPrivacy.isChecked
  }

  private fun onRegisterClicked() {
    contextActivity.hideKeyboard()

    val languageCode = rEtLanguage.tag?.toString()
    val countryCode = rEtCountry.tag?.toString()

    // Consent is required only while the terms row is visible, and both boxes must be checked; the
    // checks then go through language and country in order, so only the first problem is reported.
    if (rLlTerms.isVisible && (!rCbTerms.isChecked || !rCbPrivacy.isChecked)) {
      contextActivity.toast(R.string.terms_must_be_accepted_to_proceed)
    } else if (languageCode.isNullOrEmpty()) {
      rEtLanguage.toastAt(R.string.select_an_option)
    } else if (countryCode.isNullOrEmpty()) {
      rEtCountry.toastAt(R.string.select_your_country)
    } else if (contextActivity.isReady()) {
      // isReady is checked again inside the coroutine because the activity's state can change
      // before the coroutine runs.
      contextActivity.launchSuspending {
        if (contextActivity.isReady()) {
          // Cookies are updated before register is called.
          contextActivity.updateCookies(true)
          register(languageCode, countryCode, rCbEmailNotifications.isChecked)
        }
      }
    }
  }

  /**
   * Implemented by the screen; it receives codes already checked to be non-empty.
   */
  fun register(languageCode: String, countryCode: String, emailConsent: Boolean)

  /**
   * The casts assume each command carries the matching payload type; any other payload throws.
   */
  fun onEventMainThread(event: Event) {
    when (event.command) {
      "cmdLanguageSelected" -> {
        val language = event.data as Language
        rEtLanguage.tag = language.code
        rEtLanguage.setText(language.label)
      }

      "cmdCountrySelected" -> {
        val country = event.data as Country
        rEtCountry.tag = country.code
        rEtCountry.setText(country.label)
        // new = true tells updateConsent that the user picked this country, which stops the
        // default all-checked path.
        updateConsent(country.code, true)
      }
    }
  }

  /**
   * Function to save current state of the form
   */
  fun onSaveInstanceState(outState: Bundle) {
    // A null tag writes no key, so a restore sets that tag back to null and register will reject
    // it.
    rEtLanguage.tag?.let {
      outState.putString("language_code", it.toString())
    }

    rEtCountry.tag?.let {
      outState.putString("country_code", it.toString())
    }
  }

  /**
   * Stores the chosen language and country ahead of sign in.
   */
  fun savePreSignInPrefs(languageCode: String, countryCode: String) {
    // apply() writes in the background, so a read right after this call in another process may not
    // see the values yet.
    editPrefs()
      .putString("prefsKeyPreSignInLanguageCode", languageCode)
      .putString("prefsKeyPreSignInCountryCode", countryCode)
      .apply()
  }

  /**
   * guessConsent takes priority; without it, only the first detected call (new = false) checks all
   * boxes, and a later pick leaves them as they are.
   */
  private fun updateConsent(countryCode: String, new: Boolean = false) {
    when {
      guessConsent -> contextActivity.checkGdprMayApply { gdprMayApply ->
        val isConsentChecked = !countryCode.isGdprCountry()

        if (!gdprMayApply) {
          rCbEmailNotifications.isChecked = isConsentChecked
          rCbTerms.isChecked = isConsentChecked
          rCbPrivacy.isChecked = isConsentChecked
        } else {
          rCbEmailNotifications.isChecked = false
          rCbTerms.isChecked = false
          rCbPrivacy.isChecked = false
        }
      }

      !new -> {
        rCbEmailNotifications.isChecked = true
        rCbTerms.isChecked = true
        rCbPrivacy.isChecked = true
      }
    }
  }
}
