/*
 * Exercises the folders row inside the Images page. It covers making a folder through the add tile
 * and a name dialog, renaming and deleting it, moving an image by an event or by a drag dropped on
 * a folder tile, refreshing with a pull, and opening a folder and leaving it with back. Each test
 * seeds the server, opens the Images page, finds the BrandKitFolders child screen and then waits
 * on both the server's stored assets and the visible texts, because requests and list updates
 * finish asynchronously. The server's request log proves what was not sent.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.Event
import com.dorderio.menus.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * J42: the folders row of the hub's Images page: a folder is made (an empty name is refused), renamed and
 * deleted; an image is moved into another (what dropping it on the folder does, or a drop on the folder's tile) and listed in it. Inside a folder, the
 * row lists that folder's folders, and back leaves the folder. A pull on the page refreshes the row.
 */
@RunWith(RobolectricTestRunner::class)
class BrandKitFoldersTest : BrandKitTestBase() {

    @Test
    fun makesRenamesAndDeletesAFolderAndMovesAnImageIntoOne() {
        paid()
        val photo = server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Team photo").put("url", server.url + "files/team.jpg"))
        val images = openBrandAssets().page<BrandKitImages>("Images")
        waitFor("the image listed") { images.items.any { it.id == photo.getLong("id") } }
        val folders = images.shownChild(BrandKitFolders::class.java)

        // The row must have fetched before its add tile is used, since the later lookup of
        // Campaign reads the row's loaded items.
        waitFor("the folders fetched") { folders.hasFetched() }
        val addTile = { folders.onAddClick("ADD", BrandKitAssetType.FOLDER) } // what the folders' add tile does
        addTile()
        // A name made only of spaces counts as empty. The next two lines check that a toast says
        // so and that no POST to /folders goes out.
        answerDialog("  ")
        assertEquals(main.getString(R.string.must_not_be_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(server.received.any { it.method == "POST" && it.path.endsWith("/folders") })

        addTile()
        answerDialog("Campaign")
        waitFor("the folder stored") { server.brandAssets("folders").any { it.optString("name") == "Campaign" } }
        waitFor("the folder listed") { "Campaign" in folders.recyclerView.texts() }
        // The folder is taken from the row's items, so the rename and delete below address the
        // record the server created.
        val campaign = folders.items.first { it.name == "Campaign" }

        // updateElement applies the block to the element, and the new name must reach the server.
        folders.updateElement(campaign) { name = "Campaign 2025" }
        waitFor("the folder renamed") { server.brandAssets("folders").any { it.optString("name") == "Campaign 2025" } }
        // The element is looked up again by id in the current items, so the one removed is
        // whatever the row now holds for that folder.
        folders.removeElement(folders.items.first { it.id == campaign.id })
        waitFor("the folder deleted") { server.brandAssets("folders").none { it.optLong("id") == campaign.id } }

        val summer = server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Summer"))
        val item = images.items.first { it.id == photo.getLong("id") }
        // The event names the image item and the target folder. Afterwards the server's image
        // record must carry the folder's id as its parent_id.
        Event("cmdUpdateParentIdOfElement", null, -1, null, item, assets.BrandKitFolder(summer)).post()
        waitFor("the image moved") { server.brandAssets("images").first { it.optLong("id") == photo.getLong("id") }.optLong("parent_id") == summer.getLong("id") }

        // Opened again, the top level no longer lists what is in the folder
        val again = openBrandAssets().page<BrandKitImages>("Images")
        // Opening the hub again gives a fresh page, so hasFetched here reflects a new top-level
        // fetch rather than the old list.
        waitFor("the images fetched") { again.hasFetched() }
        assertFalse(again.items.any { it.id == photo.getLong("id") })
    }

    @Test
    fun anImageDroppedOnAFolderTileMovesIntoIt() {
        paid()
        val photo = server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Team photo").put("url", server.url + "files/team.jpg"))
        val harbor = server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Harbor prints"))
        val images = openBrandAssets().page<BrandKitImages>("Images")
        waitFor("the image listed") { images.items.any { it.id == photo.getLong("id") } }
        val folders = images.shownChild(BrandKitFolders::class.java)
        waitFor("the folder listed") { "Harbor prints" in folders.recyclerView.texts() }

        // The window hands the drag to the views under it, as the system does for a long-pressed image
        val tile = folders.recyclerView.rowWith("Harbor prints")
        // The tile's window position plus half its size gives its centre, where the drag events
        // are aimed. For example, a tile at (40, 300) sized 200 by 100 is hit at (140, 350).
        val at = IntArray(2).also { tile.getLocationInWindow(it) }
        // Each event carries the image item as local state, which is what the drop target receives
        // as the dragged thing.
        val drag = { action: Int -> org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setLocalState(images.items.first { it.id == photo.getLong("id") })
            .setX(at[0] + tile.width / 2f).setY(at[1] + tile.height / 2f).build() }
        // Started, location and drop are dispatched in this order through the decor view, so the
        // views under the point see the drag begin before the drop lands.
        listOf(android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DROP).forEach { main.window.decorView.dispatchDragEvent(drag(it)) }
        waitFor("the image moved") { server.brandAssets("images").first { it.optLong("id") == photo.getLong("id") }.optLong("parent_id") == harbor.getLong("id") }
        // Besides changing on the server, the moved image must also leave the top-level list.
        waitFor("the image gone from the list") { images.items.none { it.id == photo.getLong("id") } }
    }

    // A pull on the page asks the server for its folders row too (what was made on the website shows)
    @Test
    fun aPullOnThePageRefreshesItsFoldersRow() {
        paid()
        val images = openBrandAssets().page<BrandKitImages>("Images")
        val folders = images.shownChild(BrandKitFolders::class.java)
        waitFor("the lists fetched") { images.hasFetched() && folders.hasFetched() }
        server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Web folder"))
        server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Web photo").put("url", server.url + "files/web.jpg"))

        // The new folder and image were added after the first fetch, so only the refresh this pull
        // starts can bring them. Both the page and its folders row must pick them up.
        pull(images)
        waitFor("the new image") { images.items.any { it.name == "Web photo" } }
        waitFor("the new folder") { "Web folder" in folders.recyclerView.texts() }
    }

    @Test
    fun insideAFolderItsRowListsItsFoldersOnlyAndBackLeavesIt() {
        paid()
        val logo = server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Logo").put("url", server.url + "files/logo.jpg"))
        val summer = server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Summer"))
        server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Beach").put("url", server.url + "files/beach.jpg").put("parent_id", summer.getLong("id")))
        server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Dunes").put("parent_id", summer.getLong("id")))
        val images = openBrandAssets().page<BrandKitImages>("Images")
        val folders = images.shownChild(BrandKitFolders::class.java)
        waitFor("the folder listed") { "Summer" in folders.recyclerView.texts() }
        waitFor("the image listed") { images.items.any { it.id == logo.getLong("id") } }

        // Tapping a folder's tile opens it: the page must list Beach, and the row must switch its
        // folderId to Summer's and list Dunes.
        folders.recyclerView.rowWith("Summer").performClick()
        waitFor("the folder's image") { images.items.any { it.name == "Beach" } }
        waitFor("the folder's folders") { folders.folderId == summer.getLong("id") && folders.items.any { it.name == "Dunes" } }
        // Only Dunes, the folder inside Summer, may be listed as a folder. Summer and any other
        // top-level folder must be gone from the row.
        assertEquals(listOf("Dunes"), folders.items.filter { it.type == "FOLDER" }.map { it.name })

        main.onBackPressed() // the back key
        // Back inside a folder is used up by leaving it, so the activity must not be finishing.
        assertFalse(main.isFinishing)
        // A folderId of 0 marks the top level, where Logo is listed again.
        waitFor("the top level again") { images.folderId == 0L && images.items.any { it.id == logo.getLong("id") } }
    }
}
