package com.dorderio.app.fragments.library

import android.widget.TextView
import com.dorderio.menus.R
import org.json.JSONObject
import com.dorderio.app.network.DownloadAndOpenFileService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** J37: the brand assets hub (and J69: an image downloaded from it) shows the kit's tabs with the user's own kit, switches to the workspace's kit, a pull refreshes a page, and a closed search is cleared on every page and its folders row, a page built during the search too. */
@RunWith(RobolectricTestRunner::class)
class BrandAssetsTest : BrandKitTestBase() {

    @Test
    fun showsTheUsersKitSwitchesToTheWorkspaceAndRefreshesOnPull() {
        paid()
        user.companies.put(JSONObject().put("id", 77).put("name", "Acme"))
        server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Roboto"))
        val hub = openBrandAssets()
        val kit = hub.page<BrandKit>("Brand kit")
        assertEquals(listOf("Brand kit", "Smart text", "Images", "Elements"), hub.titles)
        assertEquals(BrandKitContext.MANAGE_USER_ASSETS, kit.brandKitContext)
        waitFor("the kit's font") { "Roboto" in kit.recyclerView.texts() }

        hub.requireView().findViewById<TextView>(R.id.bContext).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(BrandAssetsOnClickListener.WORKSPACE_ASSETS, 0)
        waitFor("the workspace's fonts asked") { server.received.any { it.path.endsWith("brand/companies/77/fonts") } }
        val workspace = hub.page<BrandKit>("Brand kit")
        assertEquals(BrandKitContext.MANAGE_COMPANY_ASSETS, workspace.brandKitContext)
        assertEquals(main.getString(R.string.workspace_assets), hub.requireView().findViewById<TextView>(R.id.bContext).text.toString())
        waitFor("the workspace's kit shown") { workspace.hasFetched() && "Roboto" !in workspace.recyclerView.texts() }

        val asked = server.received.count { it.path.endsWith("brand/companies/77/fonts") }
        pull(workspace)
        waitFor("the workspace's fonts asked again") { server.received.count { it.path.endsWith("brand/companies/77/fonts") } > asked }
    }

    // Closing the toolbar search after a search shows every page unfiltered again, a page built after the search too
    @Test
    fun closingTheSearchClearsItOnEveryPage() {
        paid()
        server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Roboto"))
        val hub = openBrandAssets()
        val kit = hub.page<BrandKit>("Brand kit")
        waitFor("the kit's font") { "Roboto" in kit.recyclerView.texts() }
        val search = shadowOf(main).optionsMenu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as android.widget.SearchView).setQuery("zzz", true)
        waitFor("the fonts filtered") { "Roboto" !in kit.recyclerView.texts() }

        hub.page<com.dorderio.core.fragment.ScreenFragment>("Elements") // the Brand kit page is let go
        assertEquals(null, hub.screenFragments.get(0))
        search.collapseActionView()
        val again = hub.page<BrandKit>("Brand kit")
        waitFor("the font shown again") { "Roboto" in again.recyclerView.texts() }
    }

    /** Searches [query] on the hub's Brand kit page, then opens the Images page, not built before; gives the search item and the page. */
    private fun imagesOpenedDuringASearch(query: String): Pair<android.view.MenuItem, BrandKitImages> {
        val hub = openBrandAssets()
        hub.page<BrandKit>("Brand kit")
        val search = shadowOf(main).optionsMenu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as android.widget.SearchView).setQuery(query, true)
        assertEquals(null, hub.screenFragments.get(2))
        return search to hub.page<BrandKitImages>("Images")
    }

    // A page built during a search has its folders row follow the search, and its close
    @Test
    fun aPagesFoldersRowFollowsAClosedSearch() {
        paid()
        server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Harbor prints"))
        val (search, images) = imagesOpenedDuringASearch("zzz")
        waitFor("the folders searched") { server.received.any { it.path.endsWith("/folders?q=zzz") } }
        val folders = images.shownChild(BrandKitFolders::class.java)

        // the search's queued events and replies are handled before it closes, as between a user's taps
        val settled = System.currentTimeMillis() + 500
        waitFor("the search's replies handled") { System.currentTimeMillis() > settled }
        search.collapseActionView()
        waitFor("the folder shown again") { "Harbor prints" in folders.recyclerView.texts() }
    }

    // A page built during a search shows all its items once the search closes
    @Test
    fun aPageBuiltDuringASearchShowsItsItemsOnceItCloses() {
        paid()
        server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Team photo").put("url", server.url + "files/team.jpg"))
        server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Beach").put("url", server.url + "files/beach.jpg"))
        val (search, images) = imagesOpenedDuringASearch("team")
        waitFor("the image found") { images.items.any { it.name == "Team photo" } }

        search.collapseActionView()
        waitFor("every image shown again") { images.items.any { it.name == "Beach" } }
    }

    // J69: Download in a kit image's options fetches its file with a notice, whose tap opens the file.
    @Test
    fun aDownloadedImageOpensFromItsFinishedNotice() {
        paid()
        val jpeg = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, 1), "jpg", it) }.toByteArray()
        val photo = server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Team photo").put("url", server.addFile("team.jpg", "image/jpeg", jpeg)))
        val images = openBrandAssets().page<BrandKitImages>("Images")
        waitFor("the image listed") { images.items.any { it.id == photo.getLong("id") } }
        val row = { images.recyclerView.findViewHolderForAdapterPosition(images.recycler!!.getAdapterPosition(images.items.indexOfFirst { it.id == photo.getLong("id") })) }
        waitFor("the image shown") { org.robolectric.shadows.ShadowLooper.idleMainLooper(); row() != null }
        row()!!.itemView.findViewById<android.view.View>(R.id.bMore).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.download, 0)

        val started = shadowOf(main.application).nextStartedService
        val service = Robolectric.buildService(DownloadAndOpenFileService::class.java, started).create()
        service.get().onStartCommand(started, 0, 1)
        waitFor("the download") { service.get().downloaded.isNotEmpty() }
        assertArrayEquals(jpeg, service.get().downloaded.values.first().readBytes())
        val notice = shadowOf(main.getSystemService(android.app.NotificationManager::class.java)).allNotifications.last()
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(android.content.Intent.ACTION_VIEW, open.action)
        assertEquals("image/jpeg", open.type)
        service.destroy()
    }
}
