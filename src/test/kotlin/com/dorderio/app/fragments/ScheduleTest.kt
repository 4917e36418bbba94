/*
 * Exercises the main screen's schedule tab against the test server inherited from
 * StandInServerTest: the scheduler lock, a new post made from a design, connecting Pinterest and
 * Facebook accounts, and deleting a listed post. newUser gives each test a fresh user with one
 * company, an emptied post cache and no connected targets. mainOnScheduleTab, newPostOf and
 * networkPickerOf each rebuild the activity that the previous step started, so they must run in
 * that order. Most checks poll with waitFor because the results come through server calls and
 * looper work rather than at once.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.dorderio.app.OAuth2RedirectActivity
import com.dorderio.app.utilities.socialTargetsConnected
import com.dorderio.core.activity.ContainerActivity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.fragment.ListDialogFragment
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** J44, J46, J47: my posts and the social accounts they go to, from the main screen's schedule tab. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest : StandInServerTest() {
    private lateinit var user: StandInServer.User

    @Before
    fun newUser() {
        // nanoTime in the address keeps each test's user from reusing an address already added to
        // the server.
        user = server.addUser("poster${System.nanoTime()}@example.com", "secret123")
        user.companies.put(JSONObject().put("id", 700).put("name", "Bakery"))
        // Cache and socialTargetsConnected outlive the activities, so both are reset here to keep
        // one test's posts and accounts out of the next test.
        Cache.scheduledPosts = null
        socialTargetsConnected.clear()
    }

    private fun mainOnScheduleTab(): MainActivity {
        signIn(user)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first tab's loads are answered before the user moves on
        waitFor("the first tab's loads") { server.received.any { it.path.endsWith("print/products") } || com.dorderio.app.model.Cache.printProducts.isNotEmpty() }
        // One drain only runs the work already queued. Ten drains with short sleeps between them
        // also run replies that are posted back in between.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        // The tab is found by its displayed position in the bottom bar and clicked like a user
        // tap.
        nav.getViewAtPosition(BottomTab.SCHEDULE.displayedIndex).performClick()
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * Searches only the rows that are currently attached and returns the first one whose texts
     * contain the string. first throws if no row matches, so callers wait for the text before
     * calling this.
     */
    private fun RecyclerView.row(text: String) = (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }

    @Test
    fun aFreeUserMeetsTheSchedulerLock() {
        val main = mainOnScheduleTab()
        // For a free user, opening the tab alone starts the unlock screen for a result, with
        // request code 6003.
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(UnlockSchedulerActivity::class.java.name, next.intent.component?.className)
        assertEquals(6003, next.requestCode)
    }

    /** A paid user's new post of [design]: the FAB asks for a design, whose first page goes to the scheduler. */
    private fun newPostOf(main: MainActivity, design: String): SchedulePostActivity {
        waitFor("the schedule") { main.findViewById<View>(R.id.calendar) != null }
        main.findViewById<View>(R.id.bAddMain).performClick()
        ShadowLooper.idleMainLooper()
        // Robolectric records started activities without launching them, so the FAB's intent is
        // replayed here into a real SearchContainerActivity.
        val search = Robolectric.buildActivity(SearchContainerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val designs = search.findViewById<RecyclerView>(R.id.rv)
        waitFor("the designs") { design in designs.texts() }
        designs.row(design).performClick()
        // The design row starts the scheduler for a result, and that intent is rebuilt the same
        // way to get the editor.
        return Robolectric.buildActivity(SchedulePostActivity::class.java, shadowOf(search).nextStartedActivityForResult.intent).setup().get()
    }

    @Test
    fun aPaidUserSchedulesANewPostOfADesign() {
        // The role is added before mainOnScheduleTab signs in.
        user.roles += "ROLE_PRO"
        val design = server.addDesign(user, "Lunch menu")
        val main = mainOnScheduleTab()
        val editor = newPostOf(main, "Lunch menu")
        editor.captionField.setText("Soup of the day")
        editor.saveButton.performClick()

        // Waits for both the add request and the editor finishing, so the list check below runs
        // after the save has completed.
        waitFor("the post on the server") { server.received.any { it.path.endsWith("schedulepost/addpost") } && editor.isFinishing }
        // last picks the newest add request if several were received; its body is parsed as the
        // JSON the app sent.
        val sent = JSONObject(String(server.received.last { it.path.endsWith("schedulepost/addpost") }.body))
        assertEquals("Soup of the day", sent.getString("caption"))
        // The post refers to the design's first page by that page's id, read from the server's own
        // design record.
        assertEquals(design.getJSONArray("pages").getJSONObject(0).getLong("id"), sent.getLong("page_id"))
        val list = main.findViewById<RecyclerView>(R.id.rv)
        // The main screen's list must show the new post without the test refreshing it.
        waitFor("the new post in the schedule") { "Soup of the day" in list.texts() }
    }

    // J46 and J47: the scheduler connects Pinterest through its OAuth redirect; the account's boards are listed, made and searched.
    @Test
    fun aPaidUserConnectsPinterestAndPicksABoardOfTheAccount() {
        user.roles += "ROLE_PRO"
        server.addDesign(user, "Lunch menu")
        val editor = newPostOf(mainOnScheduleTab(), "Lunch menu")
        val (picker, networks) = networkPickerOf(editor)
        networks.row("Pinterest").performClick()
        // The login button in the latest dialog starts the OAuth page; its redirect_uri must use
        // the scheme that the redirect activity below is given.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bLogin).performClick()
        val oauth = shadowOf(picker).nextStartedActivity.data!!
        assertEquals("pdk0000000://", oauth.getQueryParameter("redirect_uri"))

        // Pinterest sends the user back with a code, which goes to the server
        Robolectric.buildActivity(OAuth2RedirectActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("pdk0000000://?code=c1&state=" + oauth.getQueryParameter("state")))).setup()
        // The redirect passes on the state from the OAuth request; the server must then receive a
        // request carrying code c1 and that state.
        waitFor("the code on the server") { server.received.any { it.path.contains("schedulepost/pinterest?code=c1&state=") } }
        // Each poll advances the looper 100 ms, so the main-thread work that fills
        // socialTargetsConnected can run between checks.
        waitFor("the connected account") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); socialTargetsConnected.any { it.networkName == "pinterest" } }

        // The new post goes to Pinterest; the account's boards are asked for with its token
        editor.onResume()
        val targets = editor.findViewById<RecyclerView>(R.id.rv)
        val account = socialTargetsConnected.first { it.networkName == "pinterest" }.name
        // For this user, the connected account's name is the first and last name joined by one
        // space.
        assertEquals("${user.firstName} ${user.lastName}", account)
        // A RecyclerView creates rows only when it is laid out, so each poll measures the list and
        // lays it out at 1080 by 1920 before reading its texts.
        waitFor("the target") { targets.measure(0, 0); targets.layout(0, 0, 1080, 1920); account in targets.texts() }
        targets.row(account).performClick()
        var boards: com.dorderio.app.widget.BoardPicker? = null
        // Waits until the sheet tagged boards is attached and ready and Cache.itemsByKey holds
        // data under its dataKey. boards is a var so the lambda can pass the fragment out.
        waitFor("the boards") { boards = editor.supportFragmentManager.findFragmentByTag("boards") as? com.dorderio.app.widget.BoardPicker; boards?.isReady() == true && com.dorderio.app.model.Cache.itemsByKey[boards!!.dataKey] != null }
        val sheet = boards!!.requireView()
        sheet.findViewById<android.widget.EditText>(R.id.etName).setText("Soups")
        sheet.findViewById<View>(R.id.bCreateBoard).performClick()
        // The new board must show in the sheet's own items, not only on the server.
        waitFor("the board made") { boards!!.items.any { it.name == "Soups" } }
        sheet.findViewById<android.widget.EditText>(R.id.etSearch).setText("sou")
        // The typed text must reach the server as the query of the boards search path. The 100 ms
        // advance on each poll lets delayed search work fire.
        waitFor("the search") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); server.received.any { it.path.contains("me/search/boards/") && it.path.contains("query=sou") } }
        // Both the sheet's query and its items must follow the search, so only the matching board
        // is left.
        waitFor("the board found") { boards!!.searchQuery == "sou" && boards!!.items.map { it.name } == listOf("Soups") }
        // peekNextStartedActivity does not consume the intent; choosing the target must not have
        // started another network picker.
        assertFalse(shadowOf(editor).peekNextStartedActivity()?.getStringExtra("argScreen") == "NETWORK_PICKER")
    }

    /** The network picker the new post's Add account button opens. */
    private fun networkPickerOf(editor: SchedulePostActivity): Pair<ContainerActivity, RecyclerView> {
        // Breadth-first walk: each sequence element is the next level of child views, and the
        // sequence ends at an empty level. Flattened, it yields the first Button whose text is the
        // add-account string, and first throws if there is none.
        editor.findViewById<android.view.ViewGroup>(android.R.id.content).let { root ->
            generateSequence(listOf<View>(root)) { vs -> vs.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<android.widget.Button>().first { it.text == editor.getString(R.string.add_account) }.performClick()
        }
        // The picker is rebuilt from the intent the Add account button started.
        val picker = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        val networks = picker.findViewById<RecyclerView>(R.id.rv)
        // Waits until the Pinterest row shows, so callers can click network rows at once.
        waitFor("the networks") { "Pinterest" in networks.texts() }
        return picker to networks
    }

    // J46: a Facebook account connected in the network picker brings the pages it manages (Graph's me/accounts) as targets.
    @Test
    fun aPaidUserConnectsFacebookAndItsPagesBecomeTargets() {
        user.roles += "ROLE_PRO"
        server.addDesign(user, "Lunch menu")
        // The test's own calls: the Facebook stand-in's account and the page it manages
        server.facebookAccounts["fb-pages"] = JSONObject().put("email", user.email).put("pages", org.json.JSONArray()
            .put(JSONObject().put("id", "p7").put("name", "Corner Bakery").put("access_token", "page-token").put("tasks", org.json.JSONArray().put("CREATE_CONTENT"))))
        // Sets a current Facebook token for the fb-pages account, which is the key of the account
        // data above. The token carries page permissions and expires 3,600,000 ms, one hour, from
        // now. It is cleared in finally so later tests start without it.
        com.facebook.AccessToken.setCurrentAccessToken(com.facebook.AccessToken("fb-pages", "app", "u1", listOf("pages_show_list", "pages_manage_posts"), Date(System.currentTimeMillis() + 3_600_000)))
        try {
            val (_, networks) = networkPickerOf(newPostOf(mainOnScheduleTab(), "Lunch menu"))
            networks.row("Facebook").performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.bLogin).performClick()
            // Passes only once a target has the managed page's name and that page's own token.
            waitFor("the page connected") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); socialTargetsConnected.any { it.name == "Corner Bakery" && it.accessToken == "page-token" } }
        } finally {
            com.facebook.AccessToken.setCurrentAccessToken(null)
        }
    }

    @Test
    fun aPaidUsersPostIsListedAndDeleted() {
        user.roles += "ROLE_PRO"
        // Takes the current time rounded down to the minute (ms / 60,000 × 60,000) and adds
        // 86,400,000 ms, which is one day, then formats it in UTC. For example, 10:07:42 becomes
        // 10:07:00 on the next day.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() / 60_000 * 60_000 + 86_400_000L))
        val id = server.addPost(user, "Fresh bread at 7")
        // The post's schedule time, network and target are put on the server's record before the
        // app loads the schedule.
        server.post(id)!!.put("schedule_time", tomorrow).put("network", "facebook").put("target_id", "p1").put("target_name", "Bakery")

        val main = mainOnScheduleTab()
        waitFor("the schedule") { main.findViewById<View>(R.id.calendar) != null }
        val list = main.findViewById<RecyclerView>(R.id.rv)
        waitFor("the post") { "Fresh bread at 7" in list.texts() }

        // The row's more button opens a ListDialogFragment of actions. The test then calls
        // onItemClick at the index of DELETE_POST instead of tapping a row.
        list.row("Fresh bread at 7").findViewById<View>(R.id.bMore).performClick()
        ShadowLooper.idleMainLooper()
        @Suppress("UNCHECKED_CAST")
        val options = main.supportFragmentManager.fragments.last() as ListDialogFragment<Action>
        options.onItemClick(options.requireView(), options.items.indexOf(Action.DELETE_POST))
        // The delete question is an AlertDialog whose positive button confirms the delete.
        waitFor("the delete question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The post must first be removed from the server, and then the list must drop its row.
        waitFor("the post to be gone from the server") { server.post(id) == null }
        waitFor("the list without it") { "Fresh bread at 7" !in list.texts() }
        assertFalse("Fresh bread at 7" in list.texts())
    }
}
