/*
 * Drives the app's main screen and the screens around it under Robolectric, against the server the
 * base class provides, and checks the screens started, the views shown and the requests that
 * server logs in `received`. Before each test a fresh free user signs in; after it the billing SKU
 * details are cleared again. Most tests enter through `mainFromLauncher`, which runs
 * `LandingActivity` and hands the intent it started to `MainActivity`. Tapping is done on real
 * views, menus, spans and dialogs, and `settle` pumps the main looper until asynchronous answers
 * have landed. Some tests clear or mark `server.received` first, so their request checks see only
 * their own calls.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The main hub (J11), reopening the app (J12), home tools (J13), get-started actions (J14), a
 * design in the viewer (J15), a custom size (J26) and the business upgrade (J60), for a signed-in
 * free user.
 */
@RunWith(RobolectricTestRunner::class)
class MainHubTest : StandInServerTest() {

    /**
     * Set anew for every test by `signInFreeUser`; `lateinit`, so reading it before that method
     * has run throws.
     */
    private lateinit var user: com.dorderio.standin.server.StandInServer.User

    /**
     * JUnit runs this before each test, so every test starts signed in as its own user.
     */
    @Before
    fun signInFreeUser() {
        // `System.nanoTime()` makes each address differ from those of earlier calls, so a new
        // account never clashes with one already added to the server.
        user = server.addUser("hub${System.nanoTime()}@example.com", "secret1")
        // Tests that change `user.companies` or `user.details` afterwards call `signIn` again (or
        // act before the main screen loads) so the changed account reaches the app.
        signIn(user)
    }

    /**
     * Runs after every test, so SKU details set by one test never reach the next.
     */
    @After
    fun clear() {
        // Only `businessUpgradeShowsThePlayPricesAndStaysLockedOnTheUnpaidAnswer` sets a list;
        // null is the state every other test expects.
        BillingClient.setTestSkuDetails(null)
    }

    /**
     * Pumps the main looper at most 100 times with a 20 ms sleep between rounds, so it waits
     * roughly two seconds plus idle time. It returns as soon as `until` holds, and returns without
     * failing when it never holds, leaving the next assertion to catch it. With the default `{
     * false }` it always runs all 100 rounds, which gives work on other threads time to post its
     * results back.
     */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(100) {
            // Runs everything queued on the main looper now, including posts made by answers that
            // arrived during the previous sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            // Sleeping in real time lets threads other than the main one, such as network calls to
            // the server, finish before the next round.
            Thread.sleep(20)
        }
    }

    /** The main screen as the launcher opens it. */
    private fun mainFromLauncher(): MainActivity {
        // The landing screen decides where a signed-in user goes and then finishes, so waiting for
        // `isFinishing` means it has already started its next screen.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle { landing.isFinishing }
        // `nextStartedActivity` removes the intent from the shadow's queue; passing that same
        // intent on keeps any extras the landing screen set.
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The default `settle()` runs its full 100 rounds so the first tab's loads have arrived
        // before any test looks at it.
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get().also { settle() }
    }

    /**
     * Reads the bottom bar's titles in order; tests find a tab's position by its string instead of
     * assuming a fixed index.
     */
    private fun tabTitles(main: MainActivity): List<String> =
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).let { nav -> (0 until nav.itemsCount).map { nav.getItem(it).getTitle(main) } }

    /** The Create tab the launcher opens, once it lists its formats. */
    private fun createTab(main: MainActivity) = (main.currentFragment as com.dorderio.app.fragments.create.Create).also { create -> settle { create.titles.contains("Facebook cover") } }

    /** Selects the Facebook cover tab of [create] and lets the main looper run until [until] holds for the ids of the templates it shows; gives those ids. */
    private fun facebookTemplates(create: com.dorderio.app.fragments.create.Create, until: (List<Long>?) -> Boolean): List<Long>? {
        // If the title is missing this is -1, `getTabAt` then gives null and the `!!` throws.
        val at = create.titles.indexOf("Facebook cover")
        create.tabLayout()!!.getTabAt(at)!!.select()
        // Gives null until the page's fragment exists and is a `Templates`. Only `Template` items
        // are kept, so other kinds of rows do not show up in the compared ids.
        fun shown() = (create.screenFragments.get(at) as? com.dorderio.app.fragments.Templates)?.items?.filterIsInstance<com.dorderio.app.model.Template>()?.map { it.id }
        // `until` gets those ids, possibly null; callers pass `{ true }` to read the list after a
        // single round.
        settle { until(shown()) }
        return shown()
    }

    /** Every text view under [v], depth first. */
    private fun textViews(v: android.view.View): List<android.widget.TextView> = when (v) {
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        is android.widget.TextView -> listOf(v)
        else -> emptyList()
    }

    /** Types [query] in the hub's search: the suggestion rows' texts, and a tap on a row of the drop-down. */
    private fun typeInSearch(main: MainActivity, query: String): Pair<List<String>, (Int) -> Unit> {
        // Expanding the search item is what makes `main.searchView` non-null for the next line.
        shadowOf(main).optionsMenu.findItem(R.id.search).expandActionView()
        val search = main.searchView!!
        // `submit = false` only types the text, as keystrokes would; the suggestions come from
        // typing alone.
        search.setQuery(query, false)
        val rows = search.suggestionsAdapter
        // If no suggestion ever shows, the count stays 0 and the returned text list is empty.
        settle { rows.count > 0 }
        // The search field is a platform view, so its id is looked up by name in the `android`
        // package instead of through `R`.
        val field = search.findViewById<android.widget.AutoCompleteTextView>(main.resources.getIdentifier("search_src_text", "id", "android"))
        // Column 1 of each cursor row holds the text the tests compare. The tap calls the field's
        // item-click listener directly, with the row as both position and id, as a tap in the
        // drop-down would.
        return (0 until rows.count).map { (rows.getItem(it) as android.database.Cursor).getString(1) } to
            { row -> field.onItemClickListener.onItemClick(null, null, row, row.toLong()) }
    }

    /**
     * The free user's bottom bar has five tabs in this order.
     */
    @Test
    fun signedInFreeUserReachesTheMainScreenWithItsTabs() {
        // Any other first screen makes the class-name assertion inside `mainFromLauncher` fail
        // before this test's own checks.
        val main = mainFromLauncher()
        assertEquals(
            listOf(R.string.templates, R.string.create_new, R.string.schedule_post, R.string.upgrade, R.string.more).map { main.getString(it) },
            tabTitles(main)
        )
        // The main screen must stay open after the launcher flow, not bounce to another screen.
        assertFalse(main.isFinishing)
    }

    // J21: the first tab lists the formats once, also after the print products came, and a format's tab shows its templates
    @Test
    fun theCreateTabShowsEachFormatOnceWithItsTemplates() {
        // Cleared before the main screen loads so the counts below include only this screen's
        // requests.
        server.received.clear()
        val main = mainFromLauncher()
        val create = main.currentFragment as com.dorderio.app.fragments.create.Create
        // Waits for the print products request; the two full settles after it give the answer time
        // to rebuild the pages.
        settle { server.received.any { it.path.contains("print/products") } }
        settle()
        settle() // the print products came: the pages are rebuilt once, and nothing is fetched again
        // Each path is counted with its query stripped, so "/formats?x=1" still counts. Exactly
        // one request each shows the rebuild fetched nothing again.
        assertEquals(listOf(1, 1), listOf("print/products", "/formats").map { p -> server.received.count { it.path.substringBefore('?').endsWith(p) } })
        // The cache holds exactly one print product after the single fetch.
        assertEquals(1, com.dorderio.app.model.Cache.printProducts.size)
        assertTrue("Instagram post (1080 x 1080 px)" in create.requireView().texts()) // a Personalized row: the format's name and dimensions
        val formats = listOf("Instagram post", "Facebook cover")
        // Filtering to the two names checks both that each appears only once and that they come in
        // this order.
        assertEquals(formats, create.titles.filter { it in formats })
        val facebook = create.titles.indexOf("Facebook cover")
        create.tabLayout()!!.getTabAt(facebook)!!.select()
        fun shown() = (create.screenFragments.get(facebook) as? com.dorderio.app.fragments.Templates)?.items?.filterIsInstance<com.dorderio.app.model.Template>()?.map { it.id }
        // Waits until the page's template list is non-empty, then expects only template 2.
        settle { shown()?.isNotEmpty() == true }
        assertEquals(listOf(2L), shown())

        // A template starts a design from it in the editor
        val templates = create.screenFragments.get(facebook) as com.dorderio.app.fragments.Templates
        // The index in `items` is used as the adapter position, so the two must line up for the
        // right row to be tapped.
        val at = templates.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == 2L }
        // The recycler lays out rows asynchronously; the view holder is null until that row is
        // bound.
        settle { templates.recyclerView.findViewHolderForAdapterPosition(at) != null }
        templates.recyclerView.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        // `peekNextStartedActivity` leaves the intent queued so the next line can take it.
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)
        // The tap created a design on the server; `single()` also checks it made exactly one,
        // whose encoded id is handed to the editor.
        assertEquals(server.designsOf(user).single().getString("encoded_id"), editor.getStringExtra("argProjectId"))
    }

    // J21: typing in the create tab's search suggests the formats it matches; a format's row opens its tab, the last row searches all templates
    @Test
    fun theCreateSearchSuggestsFormatsAndSearchesAllTemplates() {
        // Enters through `createTab`, so the format titles are loaded before anything is typed.
        val main = mainFromLauncher()
        val create = createTab(main)
        val (texts, tap) = typeInSearch(main, "face")
        // The last suggestion is the search in all templates, with the query in single quotes; the
        // full list is the failure message.
        assertEquals(texts.toString(), main.getString(R.string.search_s_in_all_templates, "'face'"), texts.last())
        // Marks where this test's requests start, so the checks below skip everything before the
        // taps.
        val before = server.received.size

        // The format's row starts with its name, so `startsWith` finds it even with more text
        // after it.
        tap(texts.indexOfFirst { it.startsWith("Facebook cover") })
        settle()
        // Tapping a format row only switches the Create tab's page to that format.
        assertEquals(create.titles.indexOf("Facebook cover"), create.tabLayout()!!.selectedTabPosition)

        // The last row replaces the Create tab with a `Templates` screen carrying the query.
        tap(texts.lastIndex)
        settle { main.currentFragment is com.dorderio.app.fragments.Templates }
        assertEquals("face", (main.currentFragment as com.dorderio.app.fragments.Templates).searchQuery)
        // `settle` does not fail on its own, so the same condition is asserted again on the next
        // line.
        settle { server.received.drop(before).any { it.path.contains("/templates?") && it.path.contains("q=face") } }
        assertTrue(server.received.drop(before).any { it.path.contains("/templates?") && it.path.contains("q=face") })
    }

    // J21: typed text filters no tab; a submitted search filters them until the search is closed
    @Test
    fun onlyASubmittedSearchFiltersTheCreateTabs() {
        // Same entry as the other search tests: the format titles are loaded before anything is
        // typed.
        val main = mainFromLauncher()
        val create = createTab(main)
        // Typing alone must leave the tabs' template lists untouched.
        typeInSearch(main, "insta")
        // The Facebook page still shows its full list, template 2, and no request carried the
        // typed query.
        assertEquals(listOf(2L), facebookTemplates(create) { it == listOf(2L) })
        assertFalse(server.received.any { it.path.contains("q=insta") })

        // `submit = true` submits the search, which filters the tabs' lists.
        main.searchView!!.setQuery("insta", true)
        // Waits for a format-level templates request that carries the query.
        facebookTemplates(create) { server.received.any { it.path.contains("/formats/") && it.path.contains("q=insta") } }
        settle()
        // With the filter on, the page shows no templates; `{ true }` reads the list after a
        // single round.
        assertEquals(emptyList<Long>(), facebookTemplates(create) { true })
        // Collapsing the search item ends the search, and the page's full list comes back.
        shadowOf(main).optionsMenu.findItem(R.id.search).collapseActionView()
        assertEquals(listOf(2L), facebookTemplates(create) { it == listOf(2L) })
    }

    // J21: the search's row for the format shown names it and searches that format's templates
    @Test
    fun theCreateSearchSearchesTheTemplatesOfTheFormatShown() {
        // Enters through `createTab`, so the Facebook cover title exists before it is looked up.
        val main = mainFromLauncher()
        val create = createTab(main)
        val facebook = create.titles.indexOf("Facebook cover")
        // The page must be shown first so the suggestions include a row for this format.
        create.tabLayout()!!.getTabAt(facebook)!!.select()
        settle { create.screenFragments.get(facebook)?.view != null }
        val (texts, tap) = typeInSearch(main, "menu")
        // `indexOf` gives -1 if no row names the format; the assertion below prints all rows then.
        val row = texts.indexOf(main.getString(R.string.search_s1_in_s2_templates, "'menu'", "Facebook cover"))
        assertTrue(texts.toString(), row >= 0)
        // Cleared after typing so the checks below see only what the tap requested.
        server.received.clear()

        // This row's tap asks the server for the format's templates with the query.
        tap(row)
        settle { server.received.any { it.path.contains("/formats/") && it.path.contains("q=menu") } }
        assertTrue(server.received.any { it.path.contains("/formats/") && it.path.contains("q=menu") })
        // The tap keeps the Facebook page selected.
        assertEquals(facebook, create.tabLayout()!!.selectedTabPosition)
    }

    // J22: on the results of a search in all templates, a new query in the toolbar search asks for its templates
    @Test
    fun aNewQueryOnTheSearchResultsSearchesAllTemplatesForIt() {
        // Waits for the format titles without `createTab`, since only the search is used
        // afterwards.
        val main = mainFromLauncher()
        settle { (main.currentFragment as com.dorderio.app.fragments.create.Create).titles.contains("Facebook cover") }
        val (texts, tap) = typeInSearch(main, "face")
        // The last row opens the all-templates results for "face".
        tap(texts.lastIndex)
        settle { main.currentFragment is com.dorderio.app.fragments.Templates }
        // Cleared so only the new query's request is checked.
        server.received.clear()

        // A query submitted while on these results searches all templates again and replaces the
        // screen's `searchQuery`.
        main.searchView!!.setQuery("cake", true)
        settle { server.received.any { it.path.contains("/templates?") && it.path.contains("q=cake") } }
        assertTrue(server.received.any { it.path.contains("/templates?") && it.path.contains("q=cake") })
        assertEquals("cake", (main.currentFragment as com.dorderio.app.fragments.Templates).searchQuery)
    }

    // J21: after the results of a search in all templates, a submitted search filters the tabs' templates
    @Test
    fun aSearchSubmittedAfterTheAllTemplatesResultsFiltersTheTabs() {
        // Enters through `createTab`, so the format titles are loaded before anything is selected.
        val main = mainFromLauncher()
        val create = createTab(main)
        // Loads the unfiltered Facebook page before the search, so the empty list at the end comes
        // from the filter.
        assertEquals(listOf(2L), facebookTemplates(create) { it == listOf(2L) })
        val (texts, tap) = typeInSearch(main, "brunch")
        tap(texts.lastIndex)
        settle { main.currentFragment is com.dorderio.app.fragments.Templates }
        // Back from the all-templates results returns to the Create tab.
        main.onBackPressed()
        // `===` asks for the same `Create` instance, whose view has been created again.
        settle { main.currentFragment === create && create.view != null }
        // Cleared so only the submitted search's requests are checked.
        server.received.clear()

        typeInSearch(main, "menu")
        main.searchView!!.setQuery("menu", true)
        facebookTemplates(create) { server.received.any { it.path.contains("/formats/") && it.path.contains("q=menu") } }
        assertTrue(server.received.any { it.path.contains("/formats/") && it.path.contains("q=menu") })
        settle()
        // After the filtering request has been answered, the page shows no templates.
        assertEquals(emptyList<Long>(), facebookTemplates(create) { true })
    }

    // J14: the carousel area comes with the projects tab picked from the bottom bar and goes with the Create tab
    @Test
    fun theBottomTabsDecideTheCarouselArea() {
        // Starts on the Create tab, where the carousel is not shown.
        val main = mainFromLauncher()
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        val area = main.findViewById<android.view.View>(R.id.scrollContainer)
        // Looks only at the activity's top-level fragments for a carousel.
        fun carousel() = main.supportFragmentManager.fragments.any { it is com.dorderio.app.fragments.tour.BannerCarousel }
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.templates))).performClick()
        settle { carousel() }
        assertTrue(carousel())
        // The area is shown and the drawer stays closed when the tab is picked from the bottom
        // bar.
        assertEquals(android.view.View.VISIBLE, area.visibility)
        assertFalse(main.isDrawerOpen)

        // Going back to the Create tab removes the carousel and hides the area.
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.create_new))).performClick()
        settle()
        assertFalse(carousel())
        assertEquals(android.view.View.GONE, area.visibility)
    }

    // J14: a screen opened from the drawer over a tab hides the carousel area; the tab picked after it shows it again
    @Test
    fun theCarouselAreaFollowsTheScreenShownOverATab() {
        // Starts on the Create tab, as the launcher opens it.
        val main = mainFromLauncher()
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        val area = main.findViewById<android.view.View>(R.id.scrollContainer)
        // Looks only at the activity's top-level fragments for a carousel.
        fun carousel() = main.supportFragmentManager.fragments.any { it is com.dorderio.app.fragments.tour.BannerCarousel }
        // Opens the drawer and taps the clickable text view with the given title anywhere in the
        // window; `first` throws if no such view exists.
        fun drawer(title: Int) {
            main.openDrawer()
            settle()
            textViews(main.window.decorView).first { it.text == main.getString(title) && it.hasOnClickListeners() }.performClick()
            settle()
            main.onDrawerToggled(false) // the drawer's closed callback once it has closed, which Robolectric's DrawerLayout never animates to
        }
        // The images screen opened from the drawer replaces the current screen.
        drawer(R.string.images)
        assertTrue(main.currentFragment is com.dorderio.app.fragments.library.BrandKitImages)

        // Picking the projects tab after it brings the carousel and its area back.
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.templates))).performClick()
        settle { carousel() }
        assertTrue(carousel())
        assertEquals(android.view.View.VISIBLE, area.visibility)
        // Another item with the carousel keeps the one shown
        val shown = main.supportFragmentManager.fragments.single { it is com.dorderio.app.fragments.tour.BannerCarousel }
        // This drawer item also has the carousel, and `assertSame` checks the same carousel
        // fragment stays.
        drawer(R.string.videos)
        assertSame(shown, main.supportFragmentManager.fragments.single { it is com.dorderio.app.fragments.tour.BannerCarousel })

        // The PDF import screen has no carousel: the fragment goes and the area is hidden.
        drawer(R.string.import_a_pdf)
        assertTrue(main.currentFragment is com.dorderio.app.fragments.ImportPdf)
        assertFalse(carousel())
        assertEquals(android.view.View.GONE, area.visibility)
    }

    // The FAB shows where a screen takes it: not on the Create tab; on the projects tab it starts a new design on the Create tab
    @Test
    fun theProjectsTabsFabOpensTheCreateTab() {
        // The launcher opens the Create tab, where the FAB is hidden.
        val main = mainFromLauncher()
        val fab = main.findViewById<android.view.View>(R.id.bAddMain)
        assertEquals(android.view.View.GONE, fab.visibility)
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.templates))).performClick()
        settle()
        // The bottom bar's templates title leads to the user's projects screen, where the FAB
        // shows.
        assertTrue(main.currentFragment is com.dorderio.app.fragments.UserProjects)
        assertEquals(android.view.View.VISIBLE, fab.visibility)

        // On the projects screen the FAB switches to the Create tab, which hides it again.
        fab.performClick()
        settle()
        assertTrue(main.currentFragment is com.dorderio.app.fragments.create.Create)
        assertEquals(android.view.View.GONE, fab.visibility)
    }

    // The projects tab's FAB comes back once the drawer opened over it has closed
    @Test
    fun theProjectsTabsFabShowsAgainAfterTheDrawerCloses() {
        // Starts on the Create tab, as the launcher opens it.
        val main = mainFromLauncher()
        val fab = main.findViewById<android.view.View>(R.id.bAddMain)
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        // The FAB is shown on the projects tab before the drawer opens.
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.templates))).performClick()
        settle()
        assertEquals(android.view.View.VISIBLE, fab.visibility)

        // The toolbar's profile item opens the drawer.
        shadowOf(main).clickMenuItem(R.id.profile)
        settle()
        assertTrue(main.isDrawerOpen)
        // Back closes the open drawer rather than leaving the screen.
        main.onBackPressed()
        main.onDrawerToggled(false) // the drawer's closed callback, which Robolectric's DrawerLayout never animates to
        settle()
        // Once the closed callback has run, the projects tab's FAB is visible again.
        assertEquals(android.view.View.VISIBLE, fab.visibility)
    }

    // J26: the first page of the create tab adds a size of the user's own (100 x 210 mm), which then has its Custom tab
    @Test
    fun anOwnSizeAddedOnTheCreateTabGetsItsCustomTab() {
        // Starts on the Create tab, as the launcher opens it.
        val main = mainFromLauncher()
        val create = main.currentFragment as com.dorderio.app.fragments.create.Create
        settle { create.titles.contains("Instagram post") }
        // Page 0 of the Create tab is the one that adds a size of the user's own.
        create.tabLayout()!!.getTabAt(0)!!.select()
        // Waits until that page's view exists before its fields are looked up.
        settle { create.screenFragments.get(0)?.view != null }
        val page = create.screenFragments.get(0)!!.requireView()
        page.findViewById<android.widget.EditText>(R.id.etFormatName).setText("Shelf label")
        // Each child of the unit group is a text view; `equals(..., true)` matches "mm" in any
        // case.
        page.findViewById<android.view.ViewGroup>(R.id.rgUnit).let { units -> (0 until units.childCount).map { units.getChildAt(it) as android.widget.TextView } }
            .first { it.text.toString().equals("mm", true) }.performClick()
        page.findViewById<android.widget.EditText>(R.id.etWidth).setText("100")
        page.findViewById<android.widget.EditText>(R.id.etHeight).setText("210")
        page.findViewById<android.view.View>(R.id.bCreate).performClick()
        // A new page titled with the custom sizes string appears once the size is saved.
        settle { main.getString(R.string.custom_sizes) in create.titles }
        assertTrue(create.titles.toString(), main.getString(R.string.custom_sizes) in create.titles)

        // The Custom tab has a tab per size, whose blank entry starts a design of that size
        val custom = create.titles.indexOf(main.getString(R.string.custom_sizes))
        create.tabLayout()!!.getTabAt(custom)!!.select()
        // A `var` so the `settle` lambda can set it and the code after it can read it.
        var sizes: com.dorderio.app.fragments.create.Formats? = null
        // The Custom page is a nested `Formats` with its own pages, one per size; this waits for
        // its first page's view.
        settle { sizes = create.screenFragments.get(custom) as? com.dorderio.app.fragments.create.Formats; sizes?.screenFragments?.get(0)?.view != null }
        assertEquals(listOf("Shelf label"), sizes!!.titles)
        val blank = sizes!!.screenFragments.get(0) as com.dorderio.app.fragments.Templates
        // Position 0 of that page's list is the blank entry.
        settle { blank.recyclerView.findViewHolderForAdapterPosition(0) != null }
        blank.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(DesignEditorActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // `single()` checks the tap made exactly one design, and its format carries the size as
        // typed: 100 by 210 in mm.
        val size = server.designsOf(user).single().getJSONObject("project_format")
        assertEquals(listOf(100.0, 210.0), listOf(size.getDouble("width"), size.getDouble("height")))
        assertEquals("mm", size.getString("unit"))
    }

    @Test
    fun creditsTapSyncsTheAccountAndAnExpiredSessionSignsInSilently() {
        // Both top-level values are reset to 0 before the flow runs, so this test does not depend
        // on what the tests before it left there.
        com.dorderio.app.network.lastSilentSignInTime = 0L
        com.dorderio.app.network.firstForbiddenTime = 0L
        // The same user was signed in in `@Before`, so the main screen opens with that account.
        val main = mainFromLauncher()
        // The state the sign-in answer left: the user's own id and address
        assertEquals(user.id, com.dorderio.app.model.Cache.userId)
        // The drawer header shows the signed-in user's address.
        assertEquals(user.email, main.headerView.findViewById<android.widget.TextView>(R.id.tvEmail).text.toString())
        val credits = main.headerView.findViewById<android.widget.TextView>(R.id.bCredit)
        // The free user starts with 0 credits, shown through the plural resource for 0.
        assertEquals(main.resources.getQuantityString(R.plurals.p_credits, 0, 0), credits.text.toString())

        // The server now holds 3 credits, and every session is expired, so the next account
        // request is refused.
        user.credits = 3
        server.expireSessions()
        server.received.clear()
        // A tap on the credits asks the server for the account again.
        credits.performClick()
        // `waitFor` comes from the base class; its first argument names what is awaited.
        waitFor("the synced credits") { credits.text.toString() == main.resources.getQuantityString(R.plurals.p_credits, 3, 3) }
        // Only these two paths are kept, to check their order: the refused account request, the
        // silent sign-in, then the retried request.
        assertEquals(listOf("/api/business/users/me", "/auth/silent", "/api/business/users/me"),
            server.received.map { it.path }.filter { it == "/api/business/users/me" || it == "/auth/silent" })
        // The silent sign-in stored the server's token for this user.
        assertEquals(user.token, com.dorderio.app.utilities.userToken)
        // An expired session must not close the main screen.
        assertFalse(main.isFinishing)
    }

    @Test
    fun toolbarMenuOpensTheNotificationsAndTheProfileOpensTheDrawer() {
        // The toolbar menu exists once the main screen is set up.
        val main = mainFromLauncher()
        val menu = shadowOf(main).optionsMenu
        // The toolbar menu holds exactly these three items, in this order.
        assertEquals(listOf(R.id.search, R.id.notifications, R.id.profile), (0 until menu.size()).map { menu.getItem(it).itemId })

        // The notifications item has its own action view; the click goes to that view, not to the
        // menu item.
        menu.findItem(R.id.notifications).actionView!!.performClick()
        // The inbox is checked by class name as a string.
        assertEquals("com.dorderio.app.activity.main.NotificationsActivity", shadowOf(main).nextStartedActivity.component?.className)
        shadowOf(main).clickMenuItem(R.id.profile)
        // `settle` lets the drawer's opening run before its state is read.
        settle()
        assertTrue(main.isDrawerOpen)
    }

    @Test
    fun drawerListsItsItemsByTitleAndTheHeaderShowsTheCompanyTheServerNames() {
        // The company is added on the server before a second sign-in, so the sign-in answer
        // includes it.
        user.companies.put(org.json.JSONObject().put("id", 500).put("name", "Ann's bakery").put("industry", "Bakery"))
        signIn(user)
        val main = mainFromLauncher()
        // Collects the texts under the whole drawer layout, header included.
        val drawer = main.findViewById<android.view.ViewGroup>(R.id.drawerLayout).texts()
        // The drawer holds every one of these fixed items.
        assertTrue(drawer.toString(), drawer.containsAll(listOf(R.string.settings, R.string.report_an_issue, R.string.rate_the_app,
            R.string.terms_of_use, R.string.privacy_policy).map { main.getString(it) }))
        // No team item for this account.
        assertFalse(drawer.toString(), main.getString(R.string.team) in drawer) // a member who is no admin
        // The header's parent holds the item list as its child 1, below the header.
        val items = (main.headerView.parent as android.view.ViewGroup).getChildAt(1).texts() // the drawer's items, under its header
        // `distinct()` equal to the list means no item title appears twice.
        assertEquals(items.toString(), items.distinct(), items)
        // The item list holds the quick books entry.
        assertTrue(items.toString(), main.getString(R.string.quick_books) in items)

        // The header shows the company name the server sent.
        val company = main.headerView.findViewById<android.widget.TextView>(R.id.bCompany)
        assertEquals("Ann's bakery", company.text.toString())
        // Tapping the company opens a dialog titled with its name.
        company.performClick()
        assertEquals("Ann's bakery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun theDrawersIncentiveOfferAsksToValidateTheAddress() {
        // Set before the main screen loads, so the account the app fetches carries this incentive.
        user.details.put("incentives", org.json.JSONArray().put("validate")) // the server's configuration of the account
        // The launcher flow loads that account.
        val main = mainFromLauncher()
        // Tapping the credits fetches the account again, which shows the offer.
        main.headerView.findViewById<android.view.View>(R.id.bCredit).performClick()
        val offer = main.findViewById<android.view.View>(R.id.bMoreCredit)
        waitFor("the offer") { offer.visibility == android.view.View.VISIBLE }

        // The offer opens the email validation setup as a fragment of the main screen.
        offer.performClick()
        settle()
        assertTrue(main.supportFragmentManager.fragments.any { it is com.dorderio.app.fragments.tour.SetupEmailValidation })
    }

    @Test
    fun brandKitTabShowsItsUpgradePromptToAFreeUser() {
        // The main screen opens with the free user.
        val main = mainFromLauncher()
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        // The upgrade tab shows a dialog to a free user instead of opening its screen.
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.upgrade))).performClick()
        settle()

        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.upgrade_now_to_unlock_brand_kit), shadowOf(prompt).message.toString())
        // The dialog's positive button starts the business upgrade, with the reason as an extra.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val upgrade = shadowOf(main).nextStartedActivity
        assertEquals(UpgradeBusinessActivity::class.java.name, upgrade.component?.className)
        assertEquals("Unlock brand kit", upgrade.getStringExtra("reason"))
    }

    /**
     * The test's own user is in no company, so 77 is one it does not belong to.
     */
    @Test
    fun reopeningForACompanyTheUserIsNotInAsksForTheAdmin() {
        // The reopen screen gets only the company id as an extra.
        val reopen = Robolectric.buildActivity(AppReopenActivity::class.java, Intent().putExtra("argCompanyId", 77)).setup().get()
        settle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // Only the start of the message is compared.
        assertTrue(shadowOf(alert).message.toString().startsWith("Please ask your admin to make you a member"))

        // The dialog's negative button closes the reopen screen.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        // The reopen screen is finishing after that tap.
        assertTrue(reopen.isFinishing)
    }

    /**
     * The user is in both companies, which become launcher shortcuts.
     */
    @Test
    fun reopeningForAnotherOfTheUsersCompaniesWorksInIt() {
        // Both companies are added before signing in again, so the sign-in answer lists them and
        // the app can make a launcher shortcut per company.
        user.companies.put(org.json.JSONObject().put("id", 76).put("name", "Ann's bakery")).put(org.json.JSONObject().put("id", 77).put("name", "Ann's cafe"))
        // The second sign-in brings both companies to the app.
        signIn(user)
        // Set as in `reopeningOpensTheDefaultTabOfTheMainScreen`: the reopen runs as though no
        // other screen of the app were open.
        com.dorderio.core.base.runningActivityCount = 0
        // The launcher's shortcut to the other company, as the account's companies made it
        val shortcut = androidx.core.content.pm.ShortcutManagerCompat.getDynamicShortcuts(org.robolectric.RuntimeEnvironment.getApplication())
            .single { it.id == "company_77" }.toShortcutInfo()
        // The company's shortcut has id "company_77" and is labelled with that company's name.
        assertEquals("Ann's cafe", shortcut.shortLabel.toString())
        // The shortcut's own intent opens the reopen screen, as a launcher tap would.
        val reopen = Robolectric.buildActivity(AppReopenActivity::class.java, shortcut.intent).setup().get()
        settle()
        // The intent the reopen screen started is not checked by class; building `MainActivity`
        // from it shows which company the main screen then works in.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(reopen).nextStartedActivity).setup().get()
        assertEquals("Ann's cafe", main.headerView.findViewById<android.widget.TextView>(R.id.bCompany).text.toString())
    }

    @Test
    fun reopeningOpensTheDefaultTabOfTheMainScreen() {
        com.dorderio.core.base.runningActivityCount = 0 // no other screen of the app is open
        val reopen = Robolectric.buildActivity(AppReopenActivity::class.java, Intent()).setup().get()
        settle()
        val next = shadowOf(reopen).nextStartedActivity
        // With nothing else open, reopening starts the main screen.
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The started intent asks for the Create tab.
        assertEquals("CREATE", next.getStringExtra("item"))
        // The reopen screen finishes once the main screen is started.
        assertTrue(reopen.isFinishing)
    }

    @Test
    fun businessUpgradeShowsThePlayPricesAndStaysLockedOnTheUnpaidAnswer() {
        // Two subscription products with their prices; `@After` clears them again.
        BillingClient.setTestSkuDetails(listOf(
            SkuDetails("""{"productId":"com.dorderio.business.monthly.2","type":"subs","price":"$19.99","price_amount_micros":19990000,"price_currency_code":"USD"}"""),
            SkuDetails("""{"productId":"com.dorderio.business.yearly.2","type":"subs","price":"$199.99","price_amount_micros":199990000,"price_currency_code":"USD"}""")
        ))
        // The reason given is the one the brand kit prompt sends.
        val upgrade = Robolectric.buildActivity(UpgradeBusinessActivity::class.java, Intent().putExtra("reason", "Unlock brand kit")).setup().get()
        settle()
        val monthly = upgrade.findViewById<android.widget.TextView>(R.id.bUpgradeMonthly)
        val annual = upgrade.findViewById<android.widget.TextView>(R.id.bUpgradeAnnually)
        // Each button's text contains its product's price; the text is the message on failure.
        assertTrue(monthly.text.toString(), monthly.text.contains("$19.99"))
        assertTrue(annual.text.toString(), annual.text.contains("$199.99"))

        // The monthly button starts the purchase of the monthly product.
        monthly.performClick()
        // The click ends with a "Purchase cancelled" analytics record; the settle waits for it.
        settle { com.dorderio.app.utilities.Analytics.records.any { it.name == "Purchase cancelled" } } // the plan is refreshed first
        // The monthly product stays selected after the cancelled purchase.
        assertEquals("com.dorderio.business.monthly.2", upgrade.selectedProduct())
        assertTrue(com.dorderio.app.utilities.Analytics.records.any { it.name == "Purchase cancelled" })
        // After the cancelled purchase the screen stays open, the account is not business and no
        // payment validation request was sent.
        assertFalse(upgrade.isFinishing)
        assertFalse(isBusinessAccount())
        assertFalse(server.received.any { it.path.endsWith("payment/validate") })
    }

    @Test
    fun moreTabShowsTheHomeToolsWhoseEditPdfCardOpensTheImport() {
        // The more tab shows the home tools screen.
        val main = mainFromLauncher()
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.more))).performClick()
        settle()
        assertTrue(main.currentFragment is com.dorderio.app.fragments.HomeTools)

        // The home tools' edit PDF card opens the PDF import screen.
        main.findViewById<android.view.View>(R.id.cvEditPdf).performClick()
        settle()
        // The import replaces the home tools as the current screen.
        assertTrue(main.currentFragment is com.dorderio.app.fragments.ImportPdf)
    }

    // J14: the projects tab's feature banners start their tools (the share banner a new design)
    @Test
    fun featureBannersStartTheBackgroundRemovalAndThePdfImport() {
        // Starts on the Create tab, which has no carousel.
        val main = mainFromLauncher()
        // The drawer -> Projects: the carousel shows once the drawer closes
        fun projects() {
            main.openDrawer()
            settle()
            textViews(main.window.decorView).first { it.text == main.getString(R.string.templates) && it.hasOnClickListeners() }.performClick()
            main.onDrawerToggled(false) // the drawer's closed callback, which Robolectric's DrawerLayout never animates to
        }
        projects()
        // Collects fragments at every depth through each child fragment manager, so a carousel
        // nested in another fragment is found too.
        fun all(f: List<androidx.fragment.app.Fragment>): List<androidx.fragment.app.Fragment> = f + f.flatMap { all(it.childFragmentManager.fragments) }
        // Shows one banner in the carousel and taps it.
        fun tap(banner: com.dorderio.app.Screen) {
            var carousel: com.dorderio.app.fragments.tour.BannerCarousel? = null
            // Waits for a carousel whose view exists.
            settle { carousel = all(main.supportFragmentManager.fragments).filterIsInstance<com.dorderio.app.fragments.tour.BannerCarousel>().firstOrNull { it.view != null }; carousel != null }
            // Setting `currentItem` to the banner's index in `pages` shows that banner; -1 would
            // mean the carousel lacks it.
            carousel!!.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).currentItem = carousel!!.pages.indexOf(banner) // swiped to it
            var page: com.dorderio.app.fragments.tour.TourBanner? = null
            // The banner's page is a `TourBanner` fragment, found once its view exists.
            settle { page = all(main.supportFragmentManager.fragments).filterIsInstance<com.dorderio.app.fragments.tour.TourBanner>().firstOrNull { it.banner == banner && it.view != null }; page != null }
            // Taps the page's root view, then settles so the started screen or new tab is in
            // place.
            page!!.requireView().performClick()
            settle()
        }

        // The background remover banner starts the photo picker with the remove-background flow.
        tap(com.dorderio.app.Screen.TOUR_BANNER_BACKGROUND_REMOVER)
        val picker = shadowOf(main).nextStartedActivity
        assertEquals(com.dorderio.app.activity.PhotoPickerActivity::class.java.name, picker.component?.className)
        // The picker's flow extra is this exact value.
        assertEquals("REMOVE_BACKGROUND", picker.getStringExtra("argMediaPickingFlow"))

        tap(com.dorderio.app.Screen.TOUR_BANNER_SHARE) // posts the FAB's press, which the projects screen takes: a new design
        // The share banner leaves the projects tab for the Create tab.
        assertTrue(main.currentFragment is com.dorderio.app.fragments.create.Create)

        // Back to the projects tab, since the share banner left it.
        projects()
        tap(com.dorderio.app.Screen.TOUR_BANNER_PDF_EDITOR)
        // The PDF banner opens the PDF import screen.
        assertTrue(main.currentFragment is com.dorderio.app.fragments.ImportPdf)
    }

    // J14: the projects tab's banner carousel moves on to the next banner by itself
    @Test
    fun theBannerCarouselPagesByItself() {
        // Starts on the Create tab, which has no carousel.
        val main = mainFromLauncher()
        main.openDrawer()
        settle()
        // The drawer's templates item leads to the projects tab, which has the carousel.
        textViews(main.window.decorView).first { it.text == main.getString(R.string.templates) && it.hasOnClickListeners() }.performClick()
        main.onDrawerToggled(false) // the drawer's closed callback, which Robolectric's DrawerLayout never animates to
        var carousel: com.dorderio.app.fragments.tour.BannerCarousel? = null
        // Waits for a carousel at the top level whose view exists.
        settle { carousel = main.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.tour.BannerCarousel>().firstOrNull { it.view != null }; carousel != null }
        val pager = carousel!!.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp)
        // Paging can only be seen with at least two banners.
        settle { (pager.adapter?.count ?: 0) > 1 }
        val first = pager.currentItem

        // `idleFor` moves the looper's clock 11 seconds ahead and runs what falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        // Exactly one step forward, wrapping at the end: with 3 banners and `first` = 2, the
        // expected item is (2 + 1) % 3 = 0.
        assertEquals((first + 1) % pager.adapter!!.count, pager.currentItem)
    }

    @Test
    fun emptyCustomSizeIsRefusedAndAValidOneCreatesTheDesign() {
        server.received.clear() // the designs other tests made
        // The format selection screen is opened directly, not from the main screen.
        val sizes = Robolectric.buildActivity(FormatSelectionActivity::class.java).setup().get()
        // The default `settle()` runs its full 100 rounds before the unit buttons are looked up.
        settle()
        val units = sizes.findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.rgUnit)
        units.getChildAt(0).performClick() // px
        // The two size fields start empty.
        val width = sizes.findViewById<android.widget.EditText>(R.id.etWidth)
        val height = sizes.findViewById<android.widget.EditText>(R.id.etHeight)

        // Both empty fields are refused with the 100 px minimum as their errors, and no design is
        // created.
        sizes.findViewById<android.view.View>(R.id.bCreate).performClick()
        settle()
        assertEquals("The minimum allowed width is 100 px", width.error?.toString())
        assertEquals("The minimum allowed height is 100 px", height.error?.toString())
        // No create request reached the server.
        assertFalse(server.received.any { it.path.endsWith("/designs") })

        // Both values are above the 100 px minimum.
        width.setText("1080")
        height.setText("1350")
        sizes.findViewById<android.view.View>(R.id.bCreate).performClick()
        // Waits for the editor to be started after the design is made.
        settle { shadowOf(sizes).peekNextStartedActivity() != null }
        val editor = shadowOf(sizes).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)
        // The editor gets the id of the new design, which is not empty.
        assertTrue(editor.getStringExtra("argProjectId")!!.isNotEmpty())
        // The design was made by a POST to the designs endpoint.
        assertTrue(server.received.any { it.path.endsWith("/designs") && it.method == "POST" })
    }

    // J15: a like of the user's design in the inbox links the design's name to the viewer
    @Test
    fun viewerShowsTheDesignsPagesAndItsWatermarkLeadsAFreeUserToTheUpgrade() {
        // A two-page design named "Menu", then a like of it in the user's notifications.
        val design = server.addDesign(user, "Menu", pages = 2)
        server.addNotification(user, org.json.JSONObject().put("type", "star").put("action", "add").put("user_name", "Bob Baker")
            .put("project_name", "Menu").put("project_id", design.getString("encoded_id")))
        // The inbox screen lists the notification.
        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val rows = inbox.findViewById<android.view.ViewGroup>(R.id.rv)
        // Rows load asynchronously; this waits until the first notification text names the design.
        settle { rows.findViewById<android.widget.TextView>(R.id.tvNotification)?.text?.contains("Menu") == true }
        val text = rows.findViewById<android.widget.TextView>(R.id.tvNotification)
        val spanned = text.text as android.text.Spanned
        // Finds the clickable span covering exactly "Menu" and calls its `onClick` with the text
        // view, as a tap on that word would.
        spanned.getSpans(0, spanned.length, android.text.style.ClickableSpan::class.java)
            .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == "Menu" }.onClick(text)
        // `peekNextStartedActivity` leaves the intent queued so the next line can take it.
        settle { shadowOf(inbox).peekNextStartedActivity() != null }
        val intent = shadowOf(inbox).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, intent.component?.className)

        // The viewer is opened with the very intent the span started.
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
        settle()
        assertFalse(viewer.isFinishing)
        // One pager page per design page.
        assertEquals(2, viewer.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).adapter?.count)
        // Each page's view is described as its number over the page count.
        assertEquals("1 / 2", viewer.screenFragments[0]?.view?.contentDescription)
        // The page label reads 1 of 2.
        assertEquals(viewer.getString(R.string.d1_of_d2, 1, 2), viewer.findViewById<android.widget.TextView>(R.id.tvPage).text.toString())
        // The pages' images come from the design's bucket, the overview's at their small size
        val pageImage = "/files/designs.standin/877/${design.getString("encoded_id")}/${design.getJSONArray("pages").getJSONObject(0).getLong("id")}.jpg"
        // Both the path and the one that differs only in its size segment must be requested before
        // the next check.
        settle { server.received.any { it.path == pageImage } && server.received.any { it.path == pageImage.replace("/877/", "/344/") } }
        assertTrue(server.received.any { it.path == pageImage.replace("/877/", "/344/") })

        val watermark = viewer.findViewById<android.widget.TextView>(R.id.tvWatermark)
        // `isShown` also needs every ancestor visible, so the watermark is really on screen for a
        // free user.
        assertTrue(watermark.isShown)
        assertEquals(viewer.getString(R.string.powered_by_s, viewer.getString(R.string.app_name)), watermark.text.toString())
        // The watermark starts the upgrade screen with its own reason.
        watermark.performClick()
        val upgrade = shadowOf(viewer).nextStartedActivity
        assertEquals(UpgradeBusinessActivity::class.java.name, upgrade.component?.className)
        assertEquals("Remove viewer watermark", upgrade.getStringExtra("reason"))
    }
}
