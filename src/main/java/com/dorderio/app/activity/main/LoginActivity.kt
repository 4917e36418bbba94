/*
 * Runs email and password sign-in, and can turn the same views into a password-reset form.
 * onCreateView registers the fields and buttons with signIn and attaches handlers. forgotPassword
 * hides the password field and reuses bLogin as the reset button. The needsSignIn getter switches
 * back to the sign-in form. Which form is showing depends only on whether bForgotPassword is
 * visible; that is saved on rotation and read again in onCreate.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.updateCookies
import com.dorderio.app.utilities.test.signIn
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.createAlertFromRes
import com.dorderio.core.util.enteredText
import com.dorderio.core.util.onImeDone
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setEditable
import com.dorderio.core.util.showSafely
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import config.ApiEndpoint as ServerInfo
import okhttp3.FormBody
import org.json.JSONObject
import com.dorderio.core.base.formatString as resFormat
import com.dorderio.core.base.resString
import com.dorderio.core.util.clearError
import com.dorderio.core.util.showError

class LoginActivity : SignInActivity() {
  companion object {
    /**
     * Clears old errors on both fields, then checks the password before the email. Only if
     * canSignIn() passes are the credentials handed to signInWithEmail, whose callbacks put errors
     * on the matching field.
     */
    fun LoginActivity.login() {
      arrayOf<TextView>(findViewById(R.id.etEmail), findViewById(R.id.etPassword)).forEach { it.clearError() }

      when {
        // Because this check comes first, an empty email and an empty password together show only
        // the password error.
        findViewById<TextInputEditText>(R.id.etPassword).enteredText().isEmpty() ->
          findViewById<TextInputEditText>(R.id.etPassword).showError(R.string.please_enter_password)
        // When canSignIn() is false the when has no else branch, so pressing the button does
        // nothing visible.
        canSignIn() -> {
          signInWithEmail(
            findViewById<TextInputEditText>(R.id.etEmail).enteredText(),
            findViewById<TextInputEditText>(R.id.etPassword).enteredText(),
            onInvalidEmail = {
              findViewById<TextInputEditText>(R.id.etEmail).showError(
                if (it.isNotEmpty())
                  R.string.please_enter_a_valid_email_address
                else
                  R.string.please_enter_your_email
              )
              findViewById<EditText>(R.id.etEmail).isEnabled = true
            },
            onNoUserWithEmail = {
              findViewById<TextInputEditText>(R.id.etEmail).showError(R.string.email_not_found)
              findViewById<EditText>(R.id.etEmail).isEnabled = true
            },
            onWrongPassword = {
              findViewById<TextInputEditText>(R.id.etPassword).showError(R.string.incorrect_password)
            }
          )
        }
      }
    }
  }

  // True when the back press was consumed, e.g. to leave the forgot password form and return to sign in
  override val needsSignIn: Boolean
    get() = super.needsSignIn || if (supportFragmentManager.backStackEntryCount <= 0) {
      // Restores the sign-in form only while the reset form is shown, which is when the password
      // layout is GONE. The steps undo forgotPassword in reverse.
      if (canReturnToSignIn() && findViewById<TextInputLayout>(R.id.tilPassword).visibility == View.GONE) {
        setTitle(R.string.sign_in)

        findViewById<TextInputLayout>(R.id.tilPassword).visibility = View.VISIBLE
        findViewById<Button>(R.id.bForgotPassword).visibility = View.VISIBLE

        // Binding bLogin to the signIn slot replaces the resetPassword binding that forgotPassword
        // set.
        signIn.button.signIn.set(findViewById<Button>(R.id.bLogin))

        (findViewById<Button>(R.id.bLogin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0

        findViewById<Button>(R.id.bLogin).setText(R.string.sign_in)

        // The listener has to be set again because forgotPassword replaced it with the reset
        // request.
        findViewById<Button>(R.id.bLogin).setOnClickListener { login() }

        true
      } else {
        // The back press is not consumed, so the progress indicator is hidden and cookies are
        // updated when no user is signed in.
        setProgressVisibility(View.GONE)
        if (!isUserSignedIn())
          updateCookies(false)
        false
      }
    } else false

  override val layoutId: Int
    get() = R.layout.activity_login

  override fun onCreateView(savedInstanceState: Bundle?) {
    initSignIn()

    signIn.button.signIn.set(findViewById<Button>(R.id.bLogin))
    signIn.button.forgotPassword.set(findViewById<Button>(R.id.bForgotPassword))

    signIn.textField.email.set(findViewById<TextInputEditText>(R.id.etEmail))
    signIn.textField.password.set(findViewById<TextInputEditText>(R.id.etPassword))

    // A non-empty prefilled email locks the email field and sends the keyboard to the password
    // field. An empty one leaves the email field editable and focused.
    val email = prefilledEmail
    if (email != null) {
      findViewById<TextInputEditText>(R.id.etEmail).setText(email)
      if (email.isNotEmpty())
        findViewById<TextInputEditText>(R.id.etEmail).isEnabled = false
      // The keyboard opens only on first creation, after layout and a 100 ms delay.
      if (savedInstanceState == null)
        findViewById<TextInputEditText>(if (email.isNotEmpty()) R.id.etPassword else R.id.etEmail).onLaidOut {
          runDelayed(100L) {
            showKeyboard(this)
          }
        }
    }

    // The Done key triggers whatever listener bLogin has at that moment, so it signs in or resets
    // depending on the form.
    findViewById<TextInputEditText>(R.id.etPassword).onImeDone {
      findViewById<Button>(R.id.bLogin).callOnClick()
    }

    findViewById<Button>(R.id.bLogin).setOnClickListener { login() }

    findViewById<Button>(R.id.bForgotPassword).setOnClickListener {
      forgotPassword()
    }
  }

  override fun finish() {
    // The pending sign-in data is dropped only when a sign-in was pending, so it does not outlive
    // this screen.
    if (Dorderio.pendingSignIn) {
      Dorderio.pendingSignIn = false
      Dorderio.pendingSignInData = null
    }

    super.finish()
  }

  /**
   * Both fields follow the enabled flag, so the user cannot edit them while sign-in is
   * unavailable.
   */
  override fun onSignInChanged(enabled: Boolean) {
    findViewById<TextInputEditText>(R.id.etEmail).setEditable(enabled)
    findViewById<TextInputEditText>(R.id.etPassword).setEditable(enabled)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setTitle(R.string.sign_in)

    // After recreation the saved flag wins. The intent extra is used only on first launch, when
    // there is no saved state.
    if ((savedInstanceState?.getBoolean("FORGOT_PASSWORD") ?: intent.getBooleanExtra("FORGOT_PASSWORD", false)))
      forgotPassword()
  }

  override fun onEventMainThread(event: Event) {
    when (event.command) {
      "cmdContinueWithEmail" -> finish()
      else -> super.onEventMainThread(event)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The reset form is recognised by bForgotPassword not being VISIBLE, which matches what
    // forgotPassword sets.
    outState.putBoolean("FORGOT_PASSWORD", findViewById<Button>(R.id.bForgotPassword).visibility != View.VISIBLE)
  }

  fun forgotPassword() {
    setTitle(R.string.forgot_password)

    // The email field is re-enabled because a prefilled address may have locked it, and the user
    // must be able to type the address to reset.
    findViewById<TextInputEditText>(R.id.etEmail).isEnabled = true

    findViewById<TextInputLayout>(R.id.tilPassword).visibility = View.GONE
    findViewById<Button>(R.id.bForgotPassword).visibility = View.GONE

    signIn.button.resetPassword.set(findViewById<Button>(R.id.bLogin))

    (findViewById<Button>(R.id.bLogin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = findViewById<Button>(R.id.bForgotPassword).paddingBottom

    findViewById<Button>(R.id.bLogin).setText(R.string.reset_password)

    // Only an email that passes isValidEmail sends a request. Otherwise the field just shows an
    // error.
    findViewById<Button>(R.id.bLogin).setOnClickListener {
      findViewById<TextInputEditText>(R.id.etEmail).clearError()
      val email = findViewById<TextInputEditText>(R.id.etEmail).enteredText()

      when {
        email.isValidEmail() -> {
          setProgressVisibility(View.VISIBLE)

          val t = FormBody.Builder().apply {
            add("emailAddress", email)
            add("submit", "")
            add("app", "1")
          }.build()

          // The request posts the form to "resetpassword" with the API key. The callback hides the
          // progress indicator first, whatever the outcome.
          FirestarterK<JSONObject>(this, "resetpassword", t, withApiKey = true) {
            setProgressVisibility(View.GONE)
            val json = it.result

            if (json != null && json.optString("type") == "success") {
              // A false emailStatusKnown becomes true on success, while null stays null.
              if (GoogleAuthentication.emailStatusKnown == false)
                GoogleAuthentication.emailStatusKnown = true

              val msgKey = "${resString(R.string.we_have_sent_an_email_to_your_specified_address_etc)}\n" +
                  resString(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder)

              createAlert(msgKey) {
                positiveButton(android.R.string.ok) { }
              }.showSafely()
            }
            else if (it.result != null) {
              // Any other non-null JSON reply is taken to mean the address was mistyped.
              createAlertFromRes(R.string.have_your_entered_your_email_correctly_q, R.string.hmm) {
                positiveButton(android.R.string.ok) { }
              }.showSafely()
            }
            else if (GoogleAuthentication.emailStatusKnown != false || it.status !in 400..500) {
              // With no JSON result, a connection error is shown unless emailStatusKnown is
              // exactly false and the status lies in 400..500. For example, a 503 lands here, but
              // a 404 with a false flag falls through to the contact dialog.
              showConnectionError()
            }
            else {
              // Setting the flag to true makes later failures show the plain connection error.
              // Meanwhile the dialog key includes the status, for example "email_sign_in_404".
              GoogleAuthentication.emailStatusKnown = true
              GoogleAuthentication.emailSignInBlocked = true

              showSuggestContactDialog(
                "email_sign_in_${it.status}",
                resFormat(R.string.could_not_connect_to_s_servers, ServerInfo.main.displayName())
              )
            }
          }
        }
        else ->
          findViewById<TextInputEditText>(R.id.etEmail).showError(R.string.please_enter_a_valid_email_address)
      }
    }
  }
}
