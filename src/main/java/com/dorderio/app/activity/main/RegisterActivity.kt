/*
 * Builds the registration screen as a SignInActivity that also implements Registration. Lifecycle
 * calls are forwarded to both supertypes explicitly with super<...>. Registration works through
 * the r-prefixed views and calls register. register checks the fields, posts the form, and hands
 * the answer to the handler from registerWith. A session-stored event then ends the flow through
 * onSignedIn.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.SignIn
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.CMD_SESSION_STORED
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.util.enteredText
import com.dorderio.core.util.showError
import com.dorderio.core.view.TextInputEditText
import com.dorderio.menus.R
import okhttp3.FormBody
import org.json.JSONObject

/**
 * The registration form: name, e-mail (prefilled from the landing screen), password, language,
 * country and consent (see [Registration]); it posts `auth/register` and handles the answer with
 * [registerWith].
 */
class RegisterActivity : SignInActivity(), Registration {

    override val layoutId: Int get() = R.layout.activity_register

    override val contextActivity: SignInActivity get() = this

    /**
     * These getters call findViewById on every access, so they work only once the layout is set.
     */
    override val rEtLanguage: EditText get() = findViewById(R.id.etLanguage)
    override val rEtCountry: EditText get() = findViewById(R.id.etCountry)
    override val rLlTerms: View get() = findViewById(R.id.llTerms)
    override val rCbTerms: CheckBox get() = findViewById(R.id.cbTerms)
    override val rTvTerms: TextView get() = findViewById(R.id.tvTerms)
    override val rLlPrivacy: View get() = findViewById(R.id.llPrivacy)
    override val rCbPrivacy: CheckBox get() = findViewById(R.id.cbPrivacy)
    override val rTvPrivacy: TextView get() = findViewById(R.id.tvPrivacy)
    override val rCbEmailNotifications: CheckBox get() = findViewById(R.id.cbEmailNotifications)
    override val rBRegister: Button get() = findViewById(R.id.bRegister)

    private val etEmail get() = findViewById<TextInputEditText>(R.id.etEmail)
    private val etPassword get() = findViewById<TextInputEditText>(R.id.etPassword)
    private val etFirstName get() = findViewById<TextInputEditText>(R.id.etFirstName)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.register)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The order matters: SignInActivity sets up the views first, the e-mail is then prefilled
        // only on first creation so restored text is not overwritten, and Registration runs last.
        super<SignInActivity>.onCreateView(savedInstanceState)
        if (savedInstanceState == null) prefilledEmail?.let { etEmail.setText(it) }
        super<Registration>.onCreateView(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both supertypes keep state, so each one saves its own part.
        super<SignInActivity>.onSaveInstanceState(outState)
        super<Registration>.onSaveInstanceState(outState)
    }

    override fun onEventMainThread(event: Event) {
        // The registration's session was stored (registerWith): go on to the main screen, once.
        if (event.command == CMD_SESSION_STORED) {
            if (!isFinishing) onSignedIn("email", true)
        }
        else super<Registration>.onEventMainThread(event)
    }

    /** Checks the fields, then posts the registration. */
    override fun register(languageCode: String, countryCode: String, emailConsent: Boolean) {
        val email = etEmail.enteredText()
        val password = etPassword.enteredText()
        val firstName = etFirstName.enteredText()
        // Old errors are cleared first so only this attempt's problems show.
        etEmail.error = null
        etPassword.error = null
        // Checks run in order, and only the first failing field gets an error. An empty e-mail
        // asks for one, a malformed one asks for a valid address, and the first name is not
        // checked.
        when {
            !SignIn.isValidEmail(email) ->
                etEmail.showError(if (email.isEmpty()) R.string.please_enter_your_email else R.string.please_enter_a_valid_email_address)
            password.isEmpty() -> etPassword.showError(R.string.please_enter_password)
            else -> {
                savePreSignInPrefs(languageCode, countryCode)
                // Reset before each post so the flag reflects only this attempt's answer.
                GoogleAuthentication.serverResponded = false
                setProgressVisibility(View.VISIBLE)
                val body = FormBody.Builder()
                    .add("email", email).add("password", password).add("first_name", firstName)
                    .add("language", languageCode).add("country", countryCode)
                    .add("email_consent", emailConsent.toString())
                    .build()
                // The handler is built before the request and keeps the entered values for the
                // response.
                val handler = registerWith(password, languageCode, countryCode, email, firstName)
                FirestarterK<JSONObject>(this, "auth/register", body, anonymous = true, readBodyAlways = true) {
                    setProgressVisibility(View.GONE)
                    handler(it)
                }
            }
        }
    }

    /**
     * Flow "email" on a registration is tracked as "Register email" with "failure".
     */
    fun trackSignInFailure(flow: String, isRegistration: Boolean) =
        trackEvent(if (isRegistration) "Register $flow" else "Sign in $flow", "failure")

    /** The account exists already (and the password did not match it): go to the password form. */
    fun handleExistingAccount(flow: String, email: String) {
        // Finishing means Back from the password form does not return to this registration form.
        trackSignInFailure(flow, true)
        startActivity(android.content.Intent(this, LoginActivity::class.java).putExtra(SignIn.ARG_EMAIL, email))
        finish()
    }

    fun handleSignInFailure(flow: String, content: Any?, code: Int, email: String, isRegistration: Boolean, firstName: String? = null) {
        trackSignInFailure(flow, isRegistration)
        // Any 4xx shows the contact dialog with a key such as "email_register_409". Other codes go
        // to onSignInFailure, with content passed only when it is a JSONObject.
        if (code in 400..499) showContactErrorDialog("${flow}_register_$code")
        else onSignInFailure(flow, content as? JSONObject, code, email, true, null, firstName)
    }
}
