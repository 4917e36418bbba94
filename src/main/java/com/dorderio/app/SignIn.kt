/*
 * Adds e-mail, Google and Facebook sign-in to a ToolbarActivity that implements this interface,
 * with every request posted anonymously to the server's auth endpoints. setUpSignIn has to run
 * before the social buttons are used, because it creates the Google client and Facebook callbacks
 * and binds the buttons. The e-mail path checks the address with `auth/exists` and opens the
 * password or registration screen. Password and social sign-ins post their forms and, on a valid
 * session, reach onSignedIn and then completeSignIn. completeSignIn runs a pending action or opens
 * the main screen. Flags that an interface can't store live in a SignInState, kept per screen in a
 * weak map.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import auth.AuthResponse
import com.dorderio.app.model.Event
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.facebookPermissions
import com.dorderio.app.utilities.handleSignInResponse
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialog
import com.dorderio.menus.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.FormBody
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.Locale
import java.util.WeakHashMap

/**
 * Sign-in of a screen (LandingActivity, SignInActivity and its screens): e-mail first, then
 * password or registration; Google and Facebook accounts are posted to the server. Every call
 * goes to the auth endpoints of the server (anonymous, form bodies):
 * `auth/exists` {email} → 200 (an account) or 404, `auth/signin` {email, password, reactivate?},
 * `auth/register` {email, password, first_name, last_name, language, country, email_consent, ...},
 * `auth/google` {id_token, email, ...}, `auth/facebook` {access_token, email, ...}.
 * A session answer is JSON {token, hash, email, name, new_user}.
 */
interface SignIn {
    /**
     * Assigned by setUpSignIn and read by startGoogleSignIn, so setup has to come first.
     */
    var googleClient: GoogleAuthentication
    /**
     * Created in setUpSignIn; onActivityResultSignIn forwards non-Google results to it only after
     * setup has run.
     */
    var fbCallbacks: CallbackManager

    /** The screen this sign-in runs in. */
    val activity: ToolbarActivity get() = this as ToolbarActivity
    /**
     * Returns the same cast screen as the activity property, so an implementer that is not a
     * ToolbarActivity fails here with a ClassCastException.
     */
    fun activity(): ToolbarActivity = activity
    val toolbarActivity: ToolbarActivity get() = activity
    fun showsActionBar(): Boolean = true

    /**
     * These flags read and write this screen's SignInState, so they last as long as the screen
     * object. The properties below with a constant false getter and an empty setter store nothing.
     */
    var landingRequested: Boolean get() = state.landingRequested; set(value) { state.landingRequested = value }
    var emailAuthEnabled: Boolean get() = state.emailAuthEnabled; set(value) { state.emailAuthEnabled = value }
    var keepSession: Boolean get() = false; set(value) {}
    var googleSignInPending: Boolean get() = state.googleSignInPending; set(value) { state.googleSignInPending = value }
    var authInProgress: Boolean get() = false; set(value) {}
    var isLoggingIn: Boolean get() = state.loggingIn; set(value) { state.loggingIn = value }
    var isVerificationRequired: Boolean get() = false; set(value) {}
    var isFinishOnExit: Boolean get() = false; set(value) {}
    var isLaunchedExternal: Boolean get() = false; set(value) {}
    var isAwaitingResult: Boolean get() = false; set(value) {}

    /**
     * Each view is looked up anew on every access and is null when the current layout lacks it, so
     * callers reach it with safe calls.
     */
    val fbButton: TextView? get() = activity.findViewById<View>(R.id.bLoginFacebook) as? TextView
    val googleButton: View? get() = activity.findViewById(R.id.bLoginGoogle)
    val hasGoogleButton: Boolean get() = googleButton != null
    val progressView: View? get() = activity.findViewById(R.id.progressMain)
    val emailField: EditText? get() = activity.findViewById(R.id.etEmail)

    val isLoggedIn: Boolean get() = com.dorderio.app.utilities.isLoggedIn()
    val isAutoLoginAllowed: Boolean get() = true
    /**
     * True for the whole time a sign-in request is in flight, because it simply mirrors
     * isLoggingIn.
     */
    val hasPendingLogin: Boolean get() = isLoggingIn
    val isEmailSignInAllowed: Boolean get() = true
    val isSocialLoginEnabled: Boolean get() = true
    /**
     * Returns true unless the Google helper's shared emailSignInBlocked flag is set.
     */
    fun isEmailSignInRequired(): Boolean = !GoogleAuthentication.emailSignInBlocked
    fun isSigningIn(): Boolean = isLoggingIn
    /**
     * A finishing or destroyed screen counts as cancelled, so a late answer can be recognised as
     * one nobody is waiting for.
     */
    fun isSignInCancelled(): Boolean = activity.isFinishing || activity.isDestroyed
    fun handlesSignIn(): Boolean = true

    /** Whether a back press is consumed by the sign-in screen. */
    val needsSignIn: Boolean get() = false
    fun needsSignIn(): Boolean = false

    /** The e-mail the screen was opened with (extra "argEmail"). */
    val prefilledEmail: String? get() = activity.intent?.getStringExtra(ARG_EMAIL)
    /**
     * Stays false from the post in signInWith or socialSignIn until its answer arrives.
     */
    fun canSignIn(): Boolean = !isLoggingIn
    fun canReturnToSignIn(): Boolean = true

    // ---- set-up and lifecycle ----

    fun setupSignIn() = setUpSignIn()
    /**
     * All three entry points end in setUpSignIn; the saved state is not read.
     */
    fun setupSignIn(savedInstanceState: Bundle?) = setUpSignIn()
    fun initSignIn() = setUpSignIn()

    /** Makes the Google client and Facebook callbacks and binds the social buttons. */
    fun setUpSignIn() {
        // The guard makes setup run once per screen. A second run would replace the Google client
        // and callbacks and register another Facebook callback.
        if (state.setUp) return
        state.setUp = true
        googleClient = GoogleAuthentication(activity)
        fbCallbacks = CallbackManager.Factory.create()
        // LoginManager is shared by the whole app, but results reach this callback only through
        // fbCallbacks.onActivityResult in onActivityResultSignIn.
        LoginManager.getInstance().registerCallback(fbCallbacks, object : FacebookCallback<LoginResult> {
            // Only the access token is used; the flow label "fb" matches the one socialSignIn
            // tests to pick the Facebook completion.
            override fun onSuccess(result: LoginResult) =
                handleFacebookSignIn(result.accessToken, "fb", null, null, false, false, null, null, null)
            // A cancelled Facebook login only clears the spinner that the button turned on.
            override fun onCancel() = setLoading(false)
            // The error reason passed on is "facebook_error", so the dialog ends with
            // "(facebook_error)".
            override fun onError(error: FacebookException) =
                showSignInFailure("fb", "facebook_error", null, false, null, activity.getString(R.string.error), null, error, null)
        })
        googleButton?.setOnClickListener { startGoogleSignIn() }
        fbButton?.setOnClickListener {
            // The spinner goes on before Facebook's screen opens; the success, cancel or error
            // callback turns it off again.
            setLoading(true)
            LoginManager.getInstance().logInWithReadPermissions(activity, facebookPermissions)
        }
    }

    /**
     * Covers screens that never called setup themselves; the guard keeps this harmless for screens
     * that did.
     */
    fun onPostCreateSignIn() {
        if (!state.setUp) setUpSignIn()
    }

    fun onSignInStop() {
        // During a rotation the state is left alone. A real stop hides the spinner and re-enables
        // the e-mail field.
        if (!activity.isChangingConfigurations) setLoading(false)
    }

    fun onActivityResultSignIn(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Google request code is handled here. Every other result goes to the Facebook
        // callbacks, and only once setup has created them.
        if (requestCode == GoogleAuthentication.REQUEST_SIGN_IN) {
            googleSignInPending = false
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener {
                // A failed task yields no account, so it is treated the same as a cancelled
                // picker.
                val account = if (it.isSuccessful) it.result else null
                if (account != null) onGoogleAccount(account) else {
                    // The failure is recorded in the Google helper's shared flag and the spinner
                    // is cleared; no dialog is shown.
                    GoogleAuthentication.signInFailed = true
                    setLoading(false)
                }
            }
        } else if (state.setUp) fbCallbacks.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Receives the event that completeSignIn posts.
     */
    fun onEventMainThread(event: Event) {
        // The launcher closes once a sign-in screen it opened has stored the session.
        if (event.command == CMD_SIGNED_IN && activity is com.dorderio.core.activity.TourActivity && !activity.isFinishing) activity.finish()
    }

    // ---- e-mail first ----

    /** The e-mail button: an invalid address shows on the field; a known one goes to the password, a new one to registration. */
    fun setEmail(email: String, enforceSuffix: Boolean) {
        // Surrounding spaces are dropped before validation and before the address is sent.
        val entered = email.trim()
        if (!isValidEmail(entered)) {
            // An empty entry gets its own message; any other address failing the pattern, e.g.
            // "ann@mail", gets the invalid-address message.
            emailField?.error = activity.getString(if (entered.isEmpty()) R.string.please_enter_your_email else R.string.please_enter_a_valid_email_address)
            return
        }
        // Writes the trimmed address back into the field.
        setEmailField(entered, false)
        // The next screen opens only for "exists" or "new". Any other status shows the error
        // dialog instead.
        checkEmailExists(entered) { address, status ->
            val target = if (status == "exists") "com.dorderio.app.activity.main.LoginActivity" else "com.dorderio.app.activity.main.RegisterActivity"
            activity.startActivity(Intent().setClassName(activity, target).putExtra(ARG_EMAIL, address))
        }
    }

    fun setEmailField(email: String?, animate: Boolean) {
        // The text is set only when it differs, so an unchanged field keeps its cursor.
        emailField?.let { if (it.text.toString() != email) it.setText(email) }
    }

    fun setEmailFieldEnabled(enabled: Boolean) {
        emailField?.isEnabled = enabled
    }

    /** Asks the server whether [email] has an account; [callback] gets the e-mail and "exists" or "new". */
    fun checkEmailExists(email: String?, callback: ((String, String) -> Unit)?) {
        // A null address is posted as an empty string.
        val address = email?.trim().orEmpty()
        setLoading(true)
        post("auth/exists", FormBody.Builder().add("email", address).build()) {
            setLoading(false)
            // Any 2xx status, e.g. 200, means the account exists and 404 means it is new. Other
            // statuses, e.g. 500, show the error, and the callback is not called.
            when (it.status) {
                in 200..299 -> callback?.invoke(address, "exists")
                404 -> callback?.invoke(address, "new")
                else -> showError(activity.getString(R.string.error), false)
            }
        }
    }

    fun checkCredentials(firstRun: Boolean, email: String?, onFailure: ((String) -> Unit)?, proceed: () -> Unit) {
        // proceed runs only with a stored session; otherwise onFailure gets the e-mail, or "" when
        // none was given.
        if (isLoggedIn) proceed() else onFailure?.invoke(email.orEmpty())
    }

    fun ensureLoggedIn(verification: Boolean, loginSource: String?, onResult: ((String) -> Unit)?, proceed: () -> Unit) {
        // With a session proceed runs; without one onResult gets the login source, or "".
        if (isLoggedIn) proceed() else onResult?.invoke(loginSource.orEmpty())
    }

    // ---- e-mail sign-in ----

    fun signInWithEmail(emailWithSuffix: String, password: String, firstName: String?, lastName: String?, onLoggedIn: ((String) -> Unit)?, onUserDoesNotExist: (String) -> Unit, onWrongCredentials: (String) -> Unit) {
        // Kept in the screen's state until the next call replaces it; signInSuccess calls it after
        // the session is stored.
        state.onLoggedIn = onLoggedIn
        signInWith(signInParams(emailWithSuffix, password), emailWithSuffix, password, firstName, null, onUserDoesNotExist, onWrongCredentials)
    }

    /** The password form: an invalid e-mail is reported without asking the server. */
    fun signInWithEmail(email: String, password: String, onInvalidEmail: ((String) -> Unit)?, onNoUserWithEmail: (String) -> Unit, onWrongPassword: (String) -> Unit) {
        // An invalid address reaches onInvalidEmail, or onWrongPassword when that is null, and no
        // request is made.
        if (!isValidEmail(email)) {
            (onInvalidEmail ?: onWrongPassword)(email)
            return
        }
        signInWith(signInParams(email, password), email, password, null, onInvalidEmail, onNoUserWithEmail, onWrongPassword)
    }

    fun logInWithEmail(email: String, password: String, firstName: String?, onLoginCompleted: (String) -> Unit, onLoginFailed: (String) -> Unit) =
        signInWith(signInParams(email, password), email, password, firstName, null, onLoginCompleted, onLoginFailed)

    /** Posts [postParams] to `auth/signin` (with reactivate=true when asked); the answer goes to handleSignInResponse. */
    fun signInWith(postParams: RequestBody, email: String, password: String, firstName: String?, onInvalidEmail: ((String) -> Unit)?, onUserDoesNotExist: ((String) -> Unit)?, onWrongCredentials: (String) -> Unit, reactivate: Boolean = false) {
        // Only a FormBody can be copied. For email and password the body becomes email, password,
        // reactivate=true; any other body type is sent unchanged.
        val body = if (reactivate && postParams is FormBody) FormBody.Builder().apply {
            for (i in 0 until postParams.size) add(postParams.name(i), postParams.value(i))
            add("reactivate", "true")
        }.build() else postParams
        // Set before posting, so canSignIn is false until the answer arrives.
        isLoggingIn = true
        setLoading(true)
        post("auth/signin", body) {
            isLoggingIn = false
            setLoading(false)
            // Receives the unmodified postParams, without the reactivate field, together with the
            // response.
            handleSignInResponse(reactivate, email, password, firstName, postParams, onInvalidEmail, onWrongCredentials, onUserDoesNotExist, it)
        }
    }

    /** A session answer belongs to [email] and carries a token and a hash. */
    fun validateSignInResponse(flow: String, token: JSONObject, email: String?): Boolean =
        token.optString("token").isNotEmpty() && token.optString("hash").isNotEmpty() &&
            (email.isNullOrEmpty() || token.optString("email").isEmpty() || token.optString("email").equals(email, true))

    fun signInSuccess(context: Context, response: ApiResponse<JSONObject>, password: String?, email: String, firstName: String?) {
        // A response without a JSON result returns here, so no session is stored and no callback
        // runs.
        val json = response.result ?: return
        context.handleSignInResponse(json, password, true, false, null, null)
        state.onLoggedIn?.invoke(email)
        // The flag new_user from the answer decides whether onSignedIn marks the account as new.
        onSignedIn("email", json.optBoolean("new_user"))
    }

    fun onSignInResult(flow: String, success: Boolean) {
        // The spinner is cleared only on failure; on success it stays up while the next screen
        // opens.
        isLoggingIn = false
        if (!success) setLoading(false)
        // For example, a Google success is logged as "Sign in google: success".
        trackEvent("Sign in $flow", if (success) "success" else "failure")
    }

    /** A session was stored: the user goes on to the main screen. */
    fun onSignedIn(flow: String, newUser: Boolean) {
        onSignInResult(flow, true)
        // A new account stays flagged as new until its account setup is done; the main screen
        // applies the language chosen before sign-in, then opens the setup.
        if (newUser) com.dorderio.app.utilities.usagePrefs.edit().putBoolean("prefsKeyNew", true)
            .putString("prefsKeyPendingLanguageCode", getString(prefs(), "prefsKeyPreSignInLanguageCode").ifEmpty { Locale.getDefault().language }).apply()
        // Uses the e-mail stored by the session handling, not the address typed on the screen.
        completeSignIn(com.dorderio.app.utilities.userEmail, false)
    }

    fun completeSignIn(email: String, useGoogleSignOut: Boolean) {
        // Posted first so the tour screen can finish before the next screen opens.
        Event(CMD_SIGNED_IN, email).post()
        // What waited for the sign-in (requestSignIn) runs instead of the main screen.
        val pending = Dorderio.pendingActivityAction
        // The pending action is cleared before it runs, so it runs only once.
        Dorderio.pendingActivityAction = null
        Dorderio.pendingSignIn = false
        // A pending action takes this screen in place of opening the main screen.
        if (pending != null) pending(activity) else onLoggedIn()
    }

    /** Opens the main screen as a new task. */
    fun onLoggedIn() {
        // The extras the app was opened with (a video project to open ...) go on to the main screen.
        activity.startActivity(Intent().setClassName(activity, "com.dorderio.app.activity.main.MainActivity").putExtras(activity.intent)
            .putExtra("prefsKeyNew", com.dorderio.app.utilities.isNewInstall())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * The Google flag is true only for the flow "google"; a missing title falls back to the
     * generic error string.
     */
    fun onSignInError(flow: String, code: String, email: String?, newUser: Boolean, token: String?, title: String?, firstName: String?, t: Throwable? = null) =
        showSignInFailure(flow, code, email, flow == "google", token, title ?: activity.getString(R.string.error), null, t, null)

    /**
     * The HTTP status becomes the reason, so a 401 makes the dialog end with "(401)".
     */
    fun onSignInFailure(flow: String, token: JSONObject?, status: Int, email: String?, newUser: Boolean, title: String?, firstName: String?) =
        onSignInError(flow, status.toString(), email, newUser, null, title, firstName)

    fun showSignInFailure(flow: String, reason: String, accountEmail: String?, isGoogle: Boolean, idToken: String?, title: String, number: String?, t: Throwable?, callback: (() -> Unit)?) =
        showErrorDialog(flow, reason, null, false, null, title, null, t, callback)

    fun showErrorDialog(flow: String, reason: String, api: String?, canceled: Boolean, userMessage: String?, title: String, action: String?, e: Throwable?, method: (() -> Unit)?) {
        // The spinner and the logging-in flag are reset before the dialog shows, so the user can
        // try again.
        setLoading(false)
        isLoggingIn = false
        // When there is no throwable, the reason string is what gets tracked.
        reportError(flow, e ?: reason, 0, action, true, null, null)
        // With no user message, the connection message gets the reason appended, e.g. "...
        // (facebook_error)". OK runs the optional method.
        activity.alertCompat(userMessage ?: activity.getString(R.string.could_not_connect_to_s_servers, com.dorderio.app.utilities.Constants.appName) + " ($reason)", title) {
            positiveButton(android.R.string.ok) { method?.invoke() }
        }.showDialog()
    }

    fun showInfo(message: String?, important: Boolean) {
        // The dialog has a single OK button that does nothing beyond closing.
        activity.alertCompat(message) { positiveButton(android.R.string.ok) {} }.showDialog()
    }

    fun showError(msg: String?, showProgress: Boolean) {
        // The spinner is left as showProgress says; checkEmailExists passes false.
        setProgressVisible(showProgress)
        showInfo(msg, true)
    }

    fun setLoading(loading: Boolean) {
        setProgressVisible(loading)
        setEmailFieldEnabled(!loading)
        // Reports "signed in" as the opposite of loading; the default body below is empty.
        onSignInChanged(!loading)
    }

    fun setProgressVisible(visible: Boolean) {
        progressView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun onSignInChanged(signedIn: Boolean) {}

    fun trackEvent(name: String?, label: String?) {
        // Logs "name: label", or just the name when there is no label; a null name logs nothing.
        if (name != null) com.dorderio.app.utilities.Analytics.log(if (label != null) "$name: $label" else name, null)
    }

    fun reportError(flow: String, e: Any?, userMessage: Int, userAction: String?, sendEvent: Boolean, email: String?, name: String?) {
        // Tracked as "Sign in <flow> failed", with the throwable or reason as the label.
        trackEvent("Sign in $flow failed", e?.toString())
    }

    fun logFlowEvent(flow: String, listing: Any?, price: Int, status: String?, good: Boolean, idHwShop: String?, email: String?) =
        trackEvent("$flow $status", if (good) "good" else "bad")

    fun updateVerification(verified: Boolean) {
        isVerificationRequired = !verified
    }

    fun setSignedOut(signedOut: Boolean) {
        // Only true is written; false leaves the stored flag as it is.
        if (signedOut) prefs().edit().putBoolean("prefsKeySignedOut", true).apply()
    }

    /** Posts the password reset of [email] (see LoginActivity for the form). */
    fun sendPasswordReset(email: String?, subbrand: String?) {
        // Success only when the JSON field type is "success". Any other answer, including one
        // without a body, shows the check-your-address message.
        post("resetpassword", FormBody.Builder().add("emailAddress", email.orEmpty()).add("submit", "").add("app", "1").build()) {
            showInfo(activity.getString(if (it.result?.optString("type") == "success") R.string.we_have_sent_an_email_to_your_specified_address_etc else R.string.have_your_entered_your_email_correctly_q), false)
        }
    }

    // ---- registration ----

    fun registerWithEmail(emailWithSuffix: String?, password: String?, firstName: String?, lastName: String?, referrer: String?, url: String?, material: String?, source: String?, campaign: String?, idConversion: String?, subscribeToNewsletter: Boolean?, callback: (AuthResponse) -> Unit) =
        register(FormBody.Builder().apply {
            // E-mail and password are always sent, even when empty. Fields passed to addOptional
            // are left out when null or empty.
            add("email", emailWithSuffix.orEmpty())
            add("password", password.orEmpty())
            addOptional("first_name", firstName)
            addOptional("last_name", lastName)
            addOptional("referrer", referrer)
            addOptional("source", source)
            addOptional("campaign", campaign)
            // Consent is sent as "true" or "false" and omitted when null.
            addOptional("email_consent", subscribeToNewsletter?.toString())
        }.build(), callback)

    fun signUpWithEmail(emailWithSuffix: String?, password: String?, label: String?, email: String?, firstName: String?, lastName: String?, googleToken: String?, facebookToken: String?, companyName: String?, referralCode: String?, receiveEmails: Boolean?, callback: (AuthResponse?) -> Unit) =
        register(FormBody.Builder().apply {
            // The suffixed e-mail wins; the plain one is used only when it is null.
            add("email", emailWithSuffix ?: email.orEmpty())
            add("password", password.orEmpty())
            addOptional("first_name", firstName)
            addOptional("last_name", lastName)
            addOptional("google_token", googleToken)
            addOptional("facebook_token", facebookToken)
            addOptional("company_name", companyName)
            addOptional("referral_code", referralCode)
            addOptional("email_consent", receiveEmails?.toString())
        }.build(), callback)

    /** Posts a registration form to `auth/register`; [callback] gets the status and body. */
    fun register(body: RequestBody, callback: (AuthResponse) -> Unit) {
        setLoading(true)
        // The callback gets the status and the body whatever the status is, so error handling is
        // up to the caller.
        post("auth/register", body) {
            setLoading(false)
            callback(AuthResponse(it.status, it.result))
        }
    }

    // ---- Google ----

    fun startGoogleSignIn() {
        // The shared flags are reset for a new attempt; onActivityResultSignIn clears the pending
        // flag when the result returns.
        GoogleAuthentication.signInStarted = true
        GoogleAuthentication.signInFailed = false
        googleSignInPending = true
        setLoading(true)
        // The result comes back through onActivityResultSignIn with REQUEST_SIGN_IN.
        activity.startActivityForResult(googleClient.signInIntent, GoogleAuthentication.REQUEST_SIGN_IN)
    }

    fun onGoogleAccount(googleAccount: GoogleSignInAccount) = handleGoogleAccount(googleAccount)
    /**
     * The silent flag, names and consent passed in are not forwarded; only the account reaches the
     * post.
     */
    fun handleGoogleAccount(googleAccount: GoogleSignInAccount) = handleGoogleSignIn(googleAccount, false, null, null, null)

    fun handleGoogleSignIn(account: GoogleSignInAccount, silent: Boolean, firstName: String?, lastName: String?, receiveEmails: Boolean?) =
        signInWithGoogleAccount(account, false, null, null, receiveEmails)

    /** Posts the Google account's token to `auth/google` and stores the session. */
    fun signInWithGoogleAccount(account: GoogleSignInAccount, isRegistration: Boolean, source: String?, campaign: String?, subscribeToNewsletter: Boolean?) {
        socialSignIn("google", "auth/google", FormBody.Builder().apply {
            // A missing ID token or e-mail is posted as an empty string rather than omitted.
            add("id_token", account.idToken.orEmpty())
            add("email", account.email.orEmpty())
            addOptional("first_name", account.givenName)
            addOptional("last_name", account.familyName)
            // Also adds the pre-sign-in language and country, or the device locale.
            addConsent(subscribeToNewsletter)
        }.build(), account.email)
    }

    // ---- Facebook ----

    fun handleFacebookSignIn(token: AccessToken, label: String?, email: String?, name: String?, noEmailPart: Boolean, silent: Boolean, firstName: String?, lastName: String?, receiveEmails: Boolean?) =
        signInWithFacebookToken(token, email, name, null, false)

    /**
     * Both overloads end in signInWithFacebookToken, which does not use the label or silent flag.
     */
    fun signInWithFacebook(token: AccessToken, label: String?, email: String?, name: String?, silent: Boolean) =
        signInWithFacebookToken(token, email, name, null, false)

    fun signInWithFacebook(token: AccessToken, smartName: String?, userName: String?, picture: String?, isRegistration: Boolean, skipSync: Boolean, source: String?, campaign: String?, subscribeToNewsletter: Boolean?) =
        signInWithFacebookToken(token, null, userName, null, isRegistration)

    /** Posts the Facebook token to `auth/facebook` and stores the session. */
    fun signInWithFacebookToken(token: AccessToken, email: String?, fullName: String?, number: String?, isRegistration: Boolean) =
        facebookSignInRequest(token, email.orEmpty(), fullName, null, false, false, null, null, null)(FormBody.Builder().build())

    fun signInWithFacebook(postParams: RequestBody, token: AccessToken, email: String, firstName: String?, lastName: String?, enteredCustomEmail: Boolean, reactivate: Boolean, languageCode: String?, countryCode: String?, emailConsent: Boolean?) {
        socialSignIn("fb", "auth/facebook", FormBody.Builder().apply {
            // The fields of a form body are copied first and the Facebook fields are appended
            // after them.
            if (postParams is FormBody) for (i in 0 until postParams.size) add(postParams.name(i), postParams.value(i))
            add("access_token", token.token)
            // An empty e-mail is omitted instead of being sent blank.
            addOptional("email", email.takeIf { it.isNotEmpty() })
            addOptional("first_name", firstName)
            addOptional("last_name", lastName)
            addOptional("language_code", languageCode)
            addOptional("country_code", countryCode)
            addConsent(emailConsent)
            if (reactivate) add("reactivate", "true")
        }.build(), email)
    }

    private fun socialSignIn(flow: String, endpoint: String, body: RequestBody, email: String?) {
        isLoggingIn = true
        setLoading(true)
        post(endpoint, body) {
            isLoggingIn = false
            val json = it.result
            // Only statuses 200 to 202 with a token and a hash count; a 201 with both succeeds,
            // while a 200 missing its hash fails. No e-mail is passed, so the e-mail match is not
            // checked.
            if (json != null && it.status in 200..202 && validateSignInResponse(flow, json, null)) {
                activity.applicationContext.handleSignInResponse(json, null, false, json.optBoolean("new_user"), null, null)
                // Facebook goes on through completeFacebookSignIn and other flows through
                // onSignedIn, each with the answer's new_user flag.
                if (flow == "fb") completeFacebookSignIn(json.optBoolean("new_user")) else onSignedIn(flow, json.optBoolean("new_user"))
            } else {
                // A failed Google answer sets the shared failure flag, then the status is shown in
                // the failure dialog.
                if (flow == "google") GoogleAuthentication.signInFailed = true
                onSignInFailure(flow, json, it.status, email, false, null, null)
            }
        }
    }

    private fun FormBody.Builder.addOptional(name: String, value: String?) {
        // Null and empty values are both skipped.
        if (!value.isNullOrEmpty()) add(name, value)
    }

    private fun FormBody.Builder.addConsent(consent: Boolean?) {
        // Uses the language and country stored before sign-in; when empty, the device locale's,
        // e.g. "en" and "US".
        addOptional("language_code", getString(prefs(), "prefsKeyPreSignInLanguageCode").ifEmpty { Locale.getDefault().language })
        addOptional("country_code", getString(prefs(), "prefsKeyPreSignInCountryCode").ifEmpty { Locale.getDefault().country })
        addOptional("email_consent", consent?.toString())
    }

    private fun signInParams(email: String, password: String) =
        FormBody.Builder().add("email", email.trim()).add("password", password).build()

    /** An anonymous POST to the server whose answer body is read whatever the status. */
    private fun post(endpoint: String, body: RequestBody, done: (ApiResponse<JSONObject>) -> Unit) {
        // Every caller reads the status and result from the ApiResponse handed to done.
        FirestarterK<JSONObject>(activity, endpoint, body, anonymous = true, readBodyAlways = true) { done(it) }
    }

    companion object {
        const val ARG_EMAIL = "argEmail"
        const val CMD_SIGNED_IN = "cmdSignedIn"

        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        /**
         * A null address is invalid; surrounding spaces are ignored.
         */
        fun isValidEmail(email: String?): Boolean = email != null && EMAIL.matches(email.trim())
    }
}

/** The per-screen state the interface can't hold in fields. */
private class SignInState {
    /**
     * Set on the first setUpSignIn call and never cleared.
     */
    var setUp = false
    var landingRequested = false
    var emailAuthEnabled = false
    var googleSignInPending = false
    var loggingIn = false
    /**
     * Kept here because an interface can't hold the callback in a field.
     */
    var onLoggedIn: ((String) -> Unit)? = null
}

/**
 * Weak keys let a screen's state go once the screen is collected. Keys compare by the screen's
 * equals, which is identity for activities.
 */
private val signInStates = WeakHashMap<SignIn, SignInState>()
/**
 * The map is locked on each lookup, and the first access creates the screen's state.
 */
private val SignIn.state: SignInState get() = synchronized(signInStates) { signInStates.getOrPut(this) { SignInState() } }
