/*
 * Exercises the launcher and sign-in screens as real Robolectric activities against the test
 * server, checking both what the screens show and what the server received or stored. Each test
 * starts with the server's recorded requests and users cleared. Each ends with the Google test
 * account and the Facebook access token unset, so provider state does not carry from one test to
 * the next. settle pumps the main looper while network answers arrive, and continueWithEmail and
 * login build the landing and password screens in the states the tests need; session results are
 * read back from the user_token preference.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

/** The launcher and the sign-in jobs (J01-J05), through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : StandInServerTest() {
    @Before
    fun clearServer() {
        server.received.clear()
        // Clearing users means every test registers the accounts it relies on; an email not added
        // in the test counts as unknown to the server.
        server.users.clear()
    }

    @After
    fun signOutOfProviders() {
        // Both providers hold their current account through static calls, so they are reset after
        // each test rather than left for the next.
        GoogleSignIn.setTestAccount(null)
        AccessToken.setCurrentAccessToken(null)
    }

    /** Lets the network threads answer and the main thread handle the answers. */
    private fun settle(until: (() -> Boolean)? = null) {
        // Waits by the clock: a first run in a busy suite answers slower than later ones
        val end = System.currentTimeMillis() + if (until == null) 300 else 20_000
        // The main looper is idled before the condition is checked, so answers posted to the main
        // thread are handled first; a timeout returns quietly, leaving the caller's assertions to
        // report the failure.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until?.invoke() == true) return
            // The sleep gives network threads time to respond between idles.
            Thread.sleep(20)
        }
    }

    private fun landing(intent: Intent? = null) =
        Robolectric.buildActivity(LandingActivity::class.java, intent).setup().get()

    /** Enters [email] on [activity] (the landing screen) and returns the screen it opens next. */
    private fun continueWithEmail(activity: LandingActivity, email: String): Intent? {
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<Button>(R.id.bAuthenticateEmail).performClick()
        var started: Intent? = null
        // nextStartedActivity returns each started intent only once, so the first non-null one is
        // captured inside the condition; null means nothing opened before settle ran out.
        settle { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started
    }

    /**
     * Returns an empty string when no alert has been shown or it has no message, so conditions can
     * simply test isNotEmpty.
     */
    private fun latestAlertText(): String =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } ?: ""

    // J01 ----------------------------------------------------------------------------------------

    @Test
    fun landingOffersSignInChoicesToASignedOutUser() {
        val activity = landing()
        assertEquals(activity.getString(R.string.sign_in), activity.findViewById<Button>(R.id.bAuthenticateEmail).text.toString())
        assertTrue(activity.findViewById<EditText>(R.id.etEmail).isShown)
        assertTrue(activity.findViewById<Button>(R.id.bLoginGoogle).isShown)
        assertTrue(activity.findViewById<Button>(R.id.bLoginFacebook).isShown)
        // vp holds the intro tour on phones; tabletGetsNoTour checks the sw600dp case.
        assertTrue(activity.findViewById<android.view.View>(R.id.vp).isShown) // the tour
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun guestButtonIsHiddenWhenTheServerAllowsNoGuests() {
        // Nothing in this test enables guests on the server, so the guest button must stay hidden.
        assertTrue(!landing().findViewById<Button>(R.id.bContinueAsGuest).isShown)
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    fun tabletGetsNoTour() {
        val activity = landing()
        // vp is checked only after the IntroTour fragment is attached, so its visibility is not
        // read before the screen has built the tour.
        settle { activity.supportFragmentManager.fragments.any { it is com.dorderio.app.activity.main.IntroTour } }
        assertTrue(!activity.findViewById<android.view.View>(R.id.vp).isShown)
    }

    @Test
    fun signedInUserGoesOnToTheMainScreen() {
        // signIn stores the new user's session before the landing screen starts, so the screen
        // forwards instead of offering the sign-in choices.
        signIn(server.addUser("ann@example.com", "secret1"))
        val activity = landing()
        settle { activity.isFinishing }
        assertEquals("com.dorderio.app.activity.main.MainActivity", shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannedUserSeesTheBanDialog() {
        // Passing the BAN ordinal as argLogOutFlow makes the landing screen show the ban dialog,
        // whose text must include the support address.
        val activity = landing(Intent().putExtra("argLogOutFlow", LogOutFlow.BAN.ordinal))
        settle()
        assertTrue(latestAlertText(), latestAlertText().contains(activity.getString(R.string.support_at_app_com)))
    }

    // J02 ----------------------------------------------------------------------------------------

    @Test
    fun emptyEmailIsReportedOnTheField() {
        val activity = landing()
        activity.findViewById<Button>(R.id.bAuthenticateEmail).performClick()
        // settle without a condition just runs its short window; the assertions then check that
        // nothing was opened and that no /auth/ request was made.
        settle()
        assertEquals(activity.getString(R.string.please_enter_your_email), activity.findViewById<EditText>(R.id.etEmail).error?.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(server.received.none { it.path.startsWith("/auth/") })
    }

    @Test
    fun knownEmailGoesToThePasswordAndANewOneToRegistration() {
        server.addUser("ann@example.com", "secret1")
        val activity = landing()
        // The known address goes to LoginActivity with the email passed on under SignIn.ARG_EMAIL;
        // the same landing screen is then reused for an unregistered address, which opens
        // RegisterActivity.
        val login = continueWithEmail(activity, "ann@example.com")
        assertEquals(LoginActivity::class.java.name, login?.component?.className)
        assertEquals("ann@example.com", login?.getStringExtra(SignIn.ARG_EMAIL))

        assertEquals(RegisterActivity::class.java.name, continueWithEmail(activity, "new@example.com")?.component?.className)
    }

    // J03 ----------------------------------------------------------------------------------------

    @Test
    fun googleAccountIsPostedToTheServer() {
        // The test account lets the Google sign-in complete, and the started sign-in intent is
        // answered with RESULT_OK so the activity goes on to post the account.
        GoogleSignIn.setTestAccount(GoogleSignInAccount("g1", "gina@example.com", "Gina", "Lee", "google-id-token", null))
        val activity = landing()
        activity.findViewById<Button>(R.id.bLoginGoogle).performClick()
        val signInIntent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signInIntent.intent, Activity.RESULT_OK, Intent())
        settle { server.received.any { it.path == "/auth/google" } }
        val sent = server.received.first { it.path == "/auth/google" }
        // The body is form-encoded, which is why the @ in the email is sent as %40.
        assertTrue(String(sent.body).contains("id_token=google-id-token"))
        assertTrue(String(sent.body).contains("email=gina%40example.com"))
    }

    @Test
    fun facebookAccountSignsInAndANewOneGetsTheAccountSetup() {
        // The address is new on each run, so the server treats this as a first sign-in and
        // MainActivity is expected to send the user to the account setup.
        val email = "fay${System.nanoTime()}@example.com" // a new account each run
        // The server answers the token fb-token-<email> with this profile; the same token is then
        // made the current Facebook access token, valid for an hour.
        server.facebookAccounts["fb-token-$email"] = org.json.JSONObject().put("email", email).put("first_name", "Fay")
        AccessToken.setCurrentAccessToken(AccessToken("fb-token-$email", "app", "u1", listOf("email", "public_profile"), Date(System.currentTimeMillis() + 3_600_000)))
        val activity = landing()
        activity.findViewById<Button>(R.id.bLoginFacebook).performClick()
        var main: Intent? = null
        settle { shadowOf(activity).nextStartedActivity?.also { main = it } != null }
        assertTrue(String(server.received.last { it.path == "/auth/facebook" }.body).contains("access_token=fb-token-"))
        // The stored session token must be the one the server issued to the account it created for
        // this email.
        assertEquals(server.users[email]!!.token, prefs().getString("user_token", ""))
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        // MainActivity is built from the intent the landing screen started, as the system would
        // launch it.
        val hub = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        var setup: Intent? = null
        settle { shadowOf(hub).nextStartedActivity?.also { setup = it } != null }
        assertEquals(AccountSetupActivity::class.java.name, setup?.component?.className)
    }

    @Test
    fun unknownFacebookTokenIsRefused() {
        // This token has no profile on the server, so the sign-in is refused with a 401 shown in
        // an alert and no token is saved.
        AccessToken.setCurrentAccessToken(AccessToken("fb-unknown", "app", "u1", listOf("email"), Date(System.currentTimeMillis() + 3_600_000)))
        val activity = landing()
        activity.findViewById<Button>(R.id.bLoginFacebook).performClick()
        settle { latestAlertText().isNotEmpty() }
        assertTrue(latestAlertText(), latestAlertText().contains("401"))
        assertEquals("", prefs().getString("user_token", ""))
    }

    // J04 ----------------------------------------------------------------------------------------

    private fun login(email: String) = Robolectric.buildActivity(LoginActivity::class.java,
        Intent().putExtra(SignIn.ARG_EMAIL, email)).setup().get()

    @Test
    fun passwordSignInStoresTheSession() {
        val user = server.addUser("ann@example.com", "secret1")
        val activity = login("ann@example.com")
        activity.findViewById<EditText>(R.id.etPassword).setText("secret1")
        activity.findViewById<Button>(R.id.bLogin).performClick()
        settle { prefs().getString("user_token", "") == user.token }
        assertEquals(user.token, prefs().getString("user_token", ""))
        assertEquals("com.dorderio.app.activity.main.MainActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun wrongPasswordIsReportedOnItsField() {
        server.addUser("ann@example.com", "secret1")
        val activity = login("ann@example.com")
        activity.findViewById<EditText>(R.id.etPassword).setText("wrong")
        activity.findViewById<Button>(R.id.bLogin).performClick()
        // A wrong password is shown as an error on the password field, and no token is stored.
        settle { activity.findViewById<EditText>(R.id.etPassword).error != null }
        assertEquals(activity.getString(R.string.incorrect_password), activity.findViewById<EditText>(R.id.etPassword).error?.toString())
        assertEquals("", prefs().getString("user_token", ""))
    }

    @Test
    fun deactivatedAccountIsReactivatedOnYes() {
        // Marking the user deactivated makes the first sign-in end in the reactivation question;
        // answering yes must both save the session and clear the flag on the server's user.
        val user = server.addUser("ann@example.com", "secret1").apply { deactivated = true }
        val activity = login("ann@example.com")
        activity.findViewById<EditText>(R.id.etPassword).setText("secret1")
        activity.findViewById<Button>(R.id.bLogin).performClick()
        settle { latestAlertText() == activity.getString(R.string.your_account_is_currently_deactivated_reactivate_now_q) }
        assertEquals(activity.getString(R.string.your_account_is_currently_deactivated_reactivate_now_q), latestAlertText())
        // Clicking the positive button of the latest dialog is the user's yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle { prefs().getString("user_token", "") == user.token }
        assertEquals(user.token, prefs().getString("user_token", ""))
        assertTrue(!user.deactivated)
    }

    @Test
    fun unknownEmailIsReportedOnTheEmailField() {
        val activity = login("nobody@example.com")
        activity.findViewById<EditText>(R.id.etPassword).setText("secret1")
        activity.findViewById<Button>(R.id.bLogin).performClick()
        // An address the server does not know is reported on the email field, not on the password
        // field.
        settle { activity.findViewById<EditText>(R.id.etEmail).error != null }
        assertEquals(activity.getString(R.string.email_not_found), activity.findViewById<EditText>(R.id.etEmail).error?.toString())
    }

    @Test
    fun backFromForgotPasswordReturnsToSignInAndLeavingMarksSignedOut() {
        server.addUser("ann@example.com", "secret1")
        val started = continueWithEmail(landing(), "ann@example.com")
        // The login screen is built from the intent the landing screen started, so it carries the
        // email as in real use.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        activity.findViewById<Button>(R.id.bForgotPassword).performClick()
        // Forgot password hides the password field, and back then restores it instead of leaving
        // the screen.
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.tilPassword).visibility)
        activity.onBackPressed()
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.tilPassword).visibility)
        assertTrue(!activity.isFinishing)
        // Leaving without signing in (Robolectric's back dispatch finishes past the screen's finish(), so it is called as the system does)
        assertTrue(!prefs().getBoolean("prefsKeySignedOut", false))
        // finish() is called directly; the prefsKeySignedOut flag is expected only after it, not
        // after the back press.
        activity.finish()
        assertTrue(prefs().getBoolean("prefsKeySignedOut", false))
    }

    @Test
    fun passwordResetSendsTheEmail() {
        server.addUser("ann@example.com", "secret1")
        // FORGOT_PASSWORD opens the login screen straight into reset mode, where bLogin sends the
        // request to /resetpassword.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("FORGOT_PASSWORD", true)).setup().get()
        activity.findViewById<EditText>(R.id.etEmail).setText("ann@example.com")
        activity.findViewById<Button>(R.id.bLogin).performClick()
        settle { latestAlertText().isNotEmpty() }
        // Only the start of the message is compared with the string resource.
        assertTrue(latestAlertText(), latestAlertText().startsWith(activity.getString(R.string.we_have_sent_an_email_to_your_specified_address_etc)))
        assertTrue(server.received.any { it.path == "/resetpassword" })
    }

    // J05 ----------------------------------------------------------------------------------------

    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rDE")
    fun registrationCreatesTheAccountInTheChosenLanguageAndOpensTheSetup() {
        // The de-rDE qualifier runs the test in German, so the account must be created with
        // language de.
        val started = continueWithEmail(landing(), "new@example.com")
        val activity = Robolectric.buildActivity(RegisterActivity::class.java, started).setup().get()
        // settle without a condition gives the registration screen its short window before the
        // fields are filled.
        settle()
        activity.findViewById<EditText>(R.id.etFirstName).setText("Nina")
        activity.findViewById<EditText>(R.id.etPassword).setText("secret1")
        // GDPR applies in Germany: the consent boxes start clear and the user ticks them
        assertTrue(!activity.findViewById<android.widget.CheckBox>(R.id.cbTerms).isChecked)
        activity.findViewById<android.widget.CheckBox>(R.id.cbTerms).performClick()
        activity.findViewById<android.widget.CheckBox>(R.id.cbPrivacy).performClick()
        activity.findViewById<Button>(R.id.bRegister).performClick()
        var main: Intent? = null
        settle { shadowOf(activity).nextStartedActivity?.also { main = it } != null }
        // The server's stored user shows what registration sent: the first name and the de
        // language.
        val user = server.users["new@example.com"]!!
        assertEquals("Nina", user.firstName)
        assertEquals("de", user.language)
        assertEquals(user.token, prefs().getString("user_token", ""))
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        // As in the Facebook case, a new account's main screen goes on to the account setup.
        val hub = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        var setup: Intent? = null
        settle { shadowOf(hub).nextStartedActivity?.also { setup = it } != null }
        assertEquals(AccountSetupActivity::class.java.name, setup?.component?.className)
    }
}
