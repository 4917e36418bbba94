/*
 * Runs the account set-up questionnaire and the brand personalisation steps against the test
 * server. Each screen is started through Robolectric, and the test then reads what the server
 * stored on the user or received in its request log. Every test signs a fresh user in, builds the
 * set-up, container or main activity, taps its views and waits with a local poll that idles the
 * main looper and gives up after ten seconds. Helpers walk the welcome and size steps to reach the
 * business form, and wait for dialog fragments to show, so each test can continue from the step it
 * checks. After each test the Facebook token is cleared and the API endpoint property points back
 * at the server, because one test redirects it to a closed port.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.fetchPlaceholders
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J06 account-setup questionnaire and J08 brand personalisation, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest : StandInServerTest() {
    /**
     * The Facebook test replaces this with the account that its sign-in creates, so later reads
     * use that record.
     */
    private lateinit var user: StandInServer.User

    @Before
    fun newUser() {
        // Clearing the request log lets the single() lookups on received POSTs see only this
        // test's requests.
        server.received.clear()
        // The nanoTime suffix makes each email unique, so a user from an earlier test is never
        // reused.
        user = server.addUser("olive${System.nanoTime()}@example.com", "secret-1", "Olive", "Day")
    }

    @org.junit.After
    fun signOutAndReachTheServer() {
        // Clearing the current token keeps one test's Facebook sign-in from carrying over into the
        // next.
        com.facebook.AccessToken.setCurrentAccessToken(null)
        // This restores the endpoint after the test that points it at a closed port.
        System.setProperty(config.ApiEndpoint.OVERRIDE_PROPERTY, server.url)
    }

    /**
     * Polls done, idling the main looper and sleeping 20 ms between checks. It fails with "timed
     * out" after 10 s, and after success it idles once more so that callbacks posted by the last
     * step run.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun personalAnswerIsStoredAndTheMainScreenOpens() {
        signIn(user)
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val next = activity.findViewById<View>(R.id.bNext)
        // Next stays disabled until a row of the answer list is chosen.
        assertFalse(next.isEnabled)

        val list = activity.findViewById<RecyclerView>(R.id.rv)
        // Row 0 is the answer that is stored below as "personal".
        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(next.isEnabled)
        next.performClick()

        // The test waits for both the stored answer and the set-up finishing. After that the
        // set-up must have started the main screen and marked business_onboarding as seen.
        waitFor { user.details.has("properties") && activity.isFinishing }
        assertEquals("personal", user.details.getJSONObject("properties").getJSONArray("dorderio_general_use").getString(0))
        assertTrue(user.details.getJSONArray("seen_pages").toString().contains("business_onboarding"))
        assertEquals("com.dorderio.app.activity.main.MainActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** The dialog fragment of type [T] once its dialog shows. */
    private inline fun <reified T : androidx.fragment.app.DialogFragment> shownDialog(activity: AccountSetupActivity): T {
        // The fragment being present is not enough, its dialog must also be showing. single()
        // fails if two instances exist.
        waitFor { activity.supportFragmentManager.fragments.any { it is T && it.dialog?.isShowing == true } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** Answers the welcome screen with the user type of row [typeRow] and the size "2 10": the business form that follows. */
    private fun businessForm(activity: AccountSetupActivity, typeRow: Int): SetupBusiness {
        ShadowLooper.idleMainLooper()
        // typeRow chooses the user type: in these tests row 1 leads to the business form and row 2
        // to the clients' form with services.
        activity.findViewById<RecyclerView>(R.id.rv).getChildAt(typeRow).performClick()
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.bNext).performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is BusinessOnboarding && it.view != null } }
        val sizes = activity.supportFragmentManager.fragments.filterIsInstance<BusinessOnboarding>().single().requireView().findViewById<RecyclerView>(R.id.rv)
        // Size row 1 is the one stored as "2 10", and the form's employees spinner shows it at
        // position 2.
        sizes.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.bNext).performClick()
        // The dialog shown after Next is returned as the business form.
        return shownDialog(activity)
    }

    @Test
    fun clientsFormNeedsAServiceAndSendsTheOtherServiceText() {
        signIn(user)
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        val form = businessForm(activity, 2)
        val view = form.requireView()
        // The form is an AlertDialog, and its positive button acts as its Next.
        val next = (form.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        view.findViewById<View>(R.id.bAgency).performClick()
        // With Agency chosen but no service, Next must leave the form open and send nothing, so
        // company_status is still absent.
        next.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(form.dialog!!.isShowing)
        assertFalse(user.details.getJSONObject("details").has("company_status"))

        // Checking Other and typing Signage counts as a service. The text is sent prefixed with
        // "Other service ".
        view.findViewById<android.widget.CheckBox>(R.id.cbOther).isChecked = true
        view.findViewById<TextView>(R.id.etOther).text = "Signage"
        next.performClick()
        // The confirmation dialog showing marks that the form was sent, so the stored details can
        // be read.
        shownDialog<SetupConfirmation>(activity)
        val details = user.details.getJSONObject("details")
        assertEquals("Agency", details.getJSONArray("company_status").getString(0))
        assertEquals("Other service Signage", details.getJSONArray("dorderio_specific_use").getString(0))
    }

    /** Tapping a size on the business step checks that row and enables Next. */
    @Test
    fun tappingABusinessSizeChecksItAndEnablesNext() {
        signIn(user)
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        activity.findViewById<RecyclerView>(R.id.rv).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.bNext).performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is BusinessOnboarding && it.view != null } }
        val sizes = activity.supportFragmentManager.fragments.filterIsInstance<BusinessOnboarding>().single().requireView().findViewById<RecyclerView>(R.id.rv)
        val next = activity.findViewById<View>(R.id.bNext)
        assertFalse(next.isEnabled)

        sizes.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(next.isEnabled)
        assertTrue(sizes.getChildAt(1).findViewById<android.widget.RadioButton>(R.id.rbOption).isChecked)
    }

    /** An industry the account already has shows in the business form, and OK then sends the form. */
    @Test
    fun theAccountsIndustryShowsInTheBusinessFormAndOkSendsIt() {
        // The industry is preset on the server, so the form must show it selected once it loads.
        user.details.put("details", org.json.JSONObject().put("company_industry", org.json.JSONArray().put("Food and drink")))
        signIn(user)
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        val form = businessForm(activity, 1)
        val view = form.requireView()
        waitFor { view.findViewById<android.widget.Spinner>(R.id.sIndustry).selectedItem == "Food and drink" }
        // bNew sets the company status, which is stored as "New".
        view.findViewById<View>(R.id.bNew).performClick()
        (form.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        shownDialog<SetupConfirmation>(activity)
        val details = user.details.getJSONObject("details")
        assertEquals("New", details.getJSONArray("company_status").getString(0))
        assertEquals("Food and drink", details.getJSONArray("company_industry").getString(0))
    }

    @Test
    fun businessAnswersGoOnToTheBusinessFormAndTheBrandColours() {
        // A new account from the launcher (Facebook): the main screen opens the account set-up
        val email = "bea${System.nanoTime()}@example.com"
        // The server knows this token's account, so the Facebook sign-in creates a new user with
        // this email.
        server.facebookAccounts["fb-$email"] = org.json.JSONObject().put("email", email).put("first_name", "Bea")
        // The token expires an hour from now, so it counts as valid for the whole test.
        com.facebook.AccessToken.setCurrentAccessToken(com.facebook.AccessToken("fb-$email", "app", "u2", listOf("email"), java.util.Date(System.currentTimeMillis() + 3_600_000)))
        val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
        landing.findViewById<View>(R.id.bLoginFacebook).performClick()
        var started: Intent? = null
        // The launcher's started activity is kept in started and used to build the main screen.
        waitFor { shadowOf(landing).nextStartedActivity?.also { started = it } != null }
        val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, started).setup().get()
        // The main screen in turn starts the account set-up for the new account, and that intent
        // is kept too.
        waitFor { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        // The user record is the one the server created at sign-in, looked up by email.
        user = server.users[email]!!
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java, started).setup().get()
        val form = businessForm(activity, 1)
        // By the time the form shows, the business answer has already been stored.
        assertEquals("business", user.details.getJSONObject("properties").getJSONArray("dorderio_general_use").getString(0))
        // The form keeps the size just given; the industry comes from its picker
        val view = form.requireView()
        assertFalse(view.findViewById<View>(R.id.cvBusinessSetup).isShown || view.findViewById<View>(R.id.llServices).isShown) // the Clients' choices
        // Position 2 of the employees spinner holds the size chosen on the previous step.
        assertEquals(2, view.findViewById<android.widget.Spinner>(R.id.sEmployees).selectedItemPosition)
        view.findViewById<View>(R.id.bNew).performClick()
        // An ACTION_UP touch on the spinner opens the industry picker dialog, as a tap does.
        view.findViewById<View>(R.id.sIndustry).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0))
        val picker = shownDialog<BusinessCategoryPicker>(activity)
        val industries = picker.dialog!!.window!!.decorView.listViews().single()
        // Item 1 of the picker is the one stored below as Food and drink.
        industries.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        (form.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        val confirmation = shownDialog<SetupConfirmation>(activity)
        val details = user.details.getJSONObject("details")
        assertEquals("New", details.getJSONArray("company_status").getString(0))
        assertEquals("Food and drink", details.getJSONArray("company_industry").getString(0))
        assertEquals("2 10", details.getJSONArray("company_size").getString(0))
        (confirmation.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        // The brand steps: colours, logo, the company's image placeholders, then its contact details
        user.companies.put(org.json.JSONObject().put("id", 9).put("name", "Bea's").put("placeholders",
            org.json.JSONObject().put("logo", "").put("image_shop", "").put("phone", "555")))
        // The company and its placeholders are added before the brand steps load them. The colours
        // and logo steps are then dismissed without changes.
        shownDialog<SetupPlaceholdersColors>(activity).dismiss()
        shownDialog<SetupPlaceholdersLogo>(activity).dismiss()
        val images = shownDialog<SetupPlaceholdersImages>(activity)
        // Of the company's placeholders, only image_shop is listed on the images step.
        assertEquals(listOf("image_shop"), images.requireView().findViewById<View>(R.id.llContent).texts())
        images.dismiss()
        // The details step lives in the activity itself, so the test waits until its llContent
        // shows with text.
        waitFor { activity.findViewById<View>(R.id.llContent)?.let { it.isShown && it.texts().isNotEmpty() } == true }
        // Each detail shows as its key and then its value. The value is child 1, which is edited
        // below from 555 to 556.
        assertEquals(listOf("phone", "555"), activity.findViewById<View>(R.id.llContent).texts())
        (activity.findViewById<android.view.ViewGroup>(R.id.llContent).getChildAt(1) as TextView).text = "556"
        activity.findViewById<View>(R.id.bNext).performClick()
        waitFor { activity.isFinishing }
        assertEquals("com.dorderio.app.activity.main.MainActivity", shadowOf(activity).nextStartedActivity.component?.className)
        // The edited detail is the brand kit's content text for its key, which personalises templates
        val content = org.json.JSONObject(String(server.received.last { it.method == "POST" && it.path.endsWith("/contents") }.body))
        assertEquals("phone 556", content.getString("key") + " " + content.getString("text"))
        var values: Map<String, Collection<String>>? = null
        // The values read back through fetchPlaceholders must hold the edited 556 for phone.
        activity.fetchPlaceholders { _, v -> values = v }
        waitFor { values != null }
        assertEquals(listOf("556"), values!!["phone"]?.toList())
    }

    /**
     * Collects every ListView under a view, searching depth first. The picker's dialog must hold
     * exactly one.
     */
    private fun View.listViews(): List<android.widget.ListView> =
        if (this is android.widget.ListView) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).listViews() } } ?: emptyList()

    /** The main screen as the launcher opens it for the signed-in user. */
    private fun mainFromLauncher(): com.dorderio.app.activity.main.MainActivity {
        val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
        // The launcher finishes once it has started the main screen, and that intent builds the
        // activity returned here.
        waitFor { landing.isFinishing }
        return Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    }

    @Test
    fun unvalidatedUserIsAskedToValidateOnStartAndDoneAwardsTheTemplates() {
        // With validated set to false, the main screen must show the email validation step on
        // start.
        user = server.addUser("val${System.nanoTime()}@example.com", "secret-1").apply { validated = false }
        signIn(user)
        val main = mainFromLauncher()
        waitFor { main.supportFragmentManager.fragments.any { it is SetupEmailValidation && it.view != null } }
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<SetupEmailValidation>().single()
        val title = dialog.requireView().findViewById<TextView>(R.id.tvTitle)
        assertTrue(title.isShown)
        assertEquals(main.getString(R.string.weve_sent_a_message_to_s, user.email), title.text.toString())

        // The account is marked validated on the server before Close is tapped, so closing finds
        // it validated.
        user.validated = true
        dialog.requireView().findViewById<View>(R.id.bClose).performClick()
        waitFor { dialog.isRemoving || !dialog.isAdded }
        // After that the validation incentive must be recorded in the user's prefs, and the set-up
        // dialog on start must no longer be queued.
        assertTrue(com.dorderio.app.utilities.userPrefs.getBoolean("prefsKeyIncentiveEarned_VALIDATE", false))
        assertFalse(com.dorderio.app.utilities.usagePrefs.contains("prefsKeySetupDialogOnStart"))
    }

    @Test
    fun pickedPrimaryColourIsStoredAsThePlaceholder() {
        signIn(user)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // The colours step is shown as a dialog on a plain container activity.
        activity.showDialog(DialogScreen.SETUP_PLACEHOLDERS_COLORS)
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<SetupPlaceholdersColors>().single()
        val primary = dialog.requireView().findViewById<android.view.ViewGroup>(R.id.bPrimary)
        // The buttons are used only once the progress view is gone, that is, once the step has
        // loaded.
        waitFor { dialog.progressView()?.visibility == View.GONE }

        primary.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ColorPickerActivity::class.java.name, picker.intent.component?.className)
        // Color.RED must come back as "#FF0000", both in the button's second child and in the body
        // sent to /colors.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("item", Color.RED))

        waitFor { (primary.getChildAt(1) as TextView).text == "#FF0000" }
        val colors = server.received.filter { it.method == "POST" && it.path.endsWith("/colors") }
        assertTrue(String(colors.single().body).contains("#FF0000"))
        // single() also proves that exactly one content POST was sent, under the key
        // colour_primary.
        val content = server.received.single { it.method == "POST" && it.path.endsWith("/contents") }
        assertTrue(String(content.body).contains("\"key\":\"colour_primary\""))
    }

    @Test
    fun pickedImageIsUploadedAndStoredAsThePlaceholder() {
        signIn(user)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val setup = activity.showDialog(DialogScreen.SETUP_PLACEHOLDERS_LOGO) as SetupPlaceholdersLogo
        ShadowLooper.idleMainLooper()
        waitFor { setup.progressView()?.visibility == View.GONE }

        setup.requireView().findViewById<View>(R.id.bLogo).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, opened.component?.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, opened).setup().get()
        // The gallery page picks the image as a tap on its tile does (Robolectric's media store lists none).
        val page = picker.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.editor.DeviceMediaPicker>().first()
        // These bytes are written to a file in the cache dir, and its file URI is handed to the
        // gallery page.
        val image = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "logo.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        page.pick(android.net.Uri.fromFile(image))

        // Keeps the POST paths from the /logos upload onward, so a /contents POST counts only if
        // it came after the logo.
        val stored = { server.received.filter { it.method == "POST" }.map { it.path }.dropWhile { !it.endsWith("/logos") } }
        waitFor { stored().any { it.endsWith("/contents") } }
        // The picker must have finished once the pick was handed back.
        assertTrue(picker.isFinishing)
        val logo = String(server.received.single { it.method == "POST" && it.path.endsWith("/logos") }.body)
        // The logo record must hold an http URL, and that URL must equal the logo placeholder
        // value read back below.
        assertTrue(logo.contains("\"url\":\"http"))
        val content = server.received.last { it.method == "POST" && it.path.endsWith("/contents") }
        assertTrue(String(content.body).contains("\"key\":\"logo\""))
        // The placeholders that personalise templates now carry the uploaded logo.
        var values: Map<String, Collection<String>>? = null
        activity.fetchPlaceholders { _, v -> values = v }
        waitFor { values != null }
        assertEquals(org.json.JSONObject(logo).getString("url"), values!!["logo"]?.single())
    }

    @Test
    fun contactDetailsShowTheErrorWhenTheyCannotLoadAndRefreshLoadsThem() {
        user.companies.put(org.json.JSONObject().put("id", 8).put("placeholders", org.json.JSONObject().put("email", "shop@example.com")))
        signIn(user)
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        // The server can't be reached (a port just closed), then answers again
        val closed = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty(config.ApiEndpoint.OVERRIDE_PROPERTY, "http://localhost:$closed/")
        // The details screen loads while the endpoint is unreachable, so it must show llError and
        // hide llContent.
        activity.showScreen(com.dorderio.app.Screen.SETUP_PLACEHOLDERS_DETAILS)
        val error = { activity.findViewById<View>(R.id.llError) }
        waitFor { error()?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llContent).visibility)

        System.setProperty(config.ApiEndpoint.OVERRIDE_PROPERTY, server.url)
        // Refresh must retry against the restored endpoint and swap the error for the loaded email
        // detail.
        activity.findViewById<View>(R.id.bRefresh).performClick()
        waitFor { activity.findViewById<View>(R.id.llContent).visibility == View.VISIBLE }
        assertEquals(View.GONE, error().visibility)
        assertEquals(listOf("email", "shop@example.com"), activity.findViewById<View>(R.id.llContent).texts())
    }
}
