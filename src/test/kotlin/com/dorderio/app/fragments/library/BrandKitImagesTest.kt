/*
 * Checks the Images page's add flow and its add tiles. The upload test drives the real photo
 * picker while the main screen is paused and stopped through the hub controller. It feeds the
 * picker a gallery URI backed by registered bytes, then restarts the hub and expects the image to
 * be stored and listed, so the result has to survive the hub being stopped. The other test checks
 * that a page and its folders row which already hold items, after a pull, still offer an add tile
 * that starts the picker or makes a folder.
 */
package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.menus.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J42: an image picked from the gallery for the hub's Images page is uploaded into the kit, though the hub was stopped behind the picker; the page and its folders row offer their add tiles while they hold items. */
@RunWith(RobolectricTestRunner::class)
class BrandKitImagesTest : BrandKitTestBase() {

    @Test
    fun uploadsAnImagePickedWhileTheHubIsStopped() {
        paid()
        val images = openBrandAssets().page<BrandKitImages>("Images")
        // The add tile is tapped only after the first fetch has ended.
        waitFor("the images fetched") { images.hasFetched() }
        tapAddTile(images)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, intent.component?.className)
        hub.pause().stop() // the picker covers the hub

        // The picker is built from the intent the hub started, so it receives the same extras the
        // hub sent.
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        picker.findViewById<Button>(R.id.bBrowse).performClick()
        val browse = shadowOf(picker).nextStartedActivityForResult
        val image = Uri.parse("content://media/external/images/media/7")
        // The URI is backed by 256 bytes, so the upload has content to read.
        shadowOf(main.contentResolver).registerInputStream(image, java.io.ByteArrayInputStream(ByteArray(256) { it.toByte() }))
        shadowOf(picker).receiveResult(browse.intent, Activity.RESULT_OK, Intent().setData(image))
        waitFor("the picker closed") { picker.isFinishing }
        hub.start().resume() // the hub shows again

        // Only after the hub resumed is the image expected, first on the server and then in the
        // page's items, matched by the stored record's id.
        waitFor("the image stored in the kit") { server.brandAssets("images").isNotEmpty() }
        waitFor("the image listed") { images.items.any { it.id == server.brandAssets("images").first().getLong("id") } }
    }

    @Test
    fun aPageAndItsFoldersRowHoldingItemsStillOfferTheirAddTiles() {
        paid()
        server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Team photo").put("url", server.url + "files/team.jpg"))
        server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Summer"))
        val images = openBrandAssets().page<BrandKitImages>("Images")
        waitFor("the image listed") { images.items.any { it.name == "Team photo" } }
        val folders = images.shownChild(BrandKitFolders::class.java)
        waitFor("the folder listed") { "Summer" in folders.recyclerView.texts() }
        // Counting the requests made so far lets the wait below see only the GET the pull causes.
        val asked = server.received.size
        pull(images)
        waitFor("the images fetched again") { server.received.drop(asked).any { it.method == "GET" && "/images" in it.path } }

        tapAddTile(images)
        assertEquals(PhotoPickerActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The folders row's add tile opens the name dialog, and Autumn becomes a second folder
        // beside Summer.
        tapAddTile(folders)
        answerDialog("Autumn")
        waitFor("the second folder stored") { server.brandAssets("folders").any { it.optString("name") == "Autumn" } }
    }
}
