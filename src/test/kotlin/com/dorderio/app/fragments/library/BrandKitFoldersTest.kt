package com.dorderio.app.fragments.library

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.menus.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * J42: the folders of the brand kit's images: one is made (an empty name is refused), renamed and
 * deleted; an image is moved into another (what dropping it on the folder does).
 */
@RunWith(RobolectricTestRunner::class)
class BrandKitFoldersTest : BrandKitTestBase() {

    private fun folders(): BrandKitFolders = show(BrandKitFolders().apply {
        arguments = Bundle().apply { putInt("index", BrandKitAssetType.IMAGE.ordinal) }
    }).second

    /** Taps the folder list's add tile and answers its name dialog with [name] */
    private fun addFolder(folders: BrandKitFolders, name: String) {
        folders.onAddClick("ADD", BrandKitAssetType.FOLDER)
        answerDialog(name)
    }

    @Test
    fun makesRenamesAndDeletesAFolderAndMovesAnImageIntoOne() {
        premium()
        val folders = folders()
        waitFor("the folders fetched") { folders.hasFetched() }

        addFolder(folders, "  ")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.must_not_be_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(server.received.any { it.method == "POST" && it.path.endsWith("/folders") })

        addFolder(folders, "Campaign")
        waitFor("the folder stored") { server.brandAssets("folders").any { it.optString("name") == "Campaign" } }
        waitFor("the folder listed") { folders.items.any { it.name == "Campaign" } }
        val campaign = folders.items.first { it.name == "Campaign" }

        folders.updateElement(campaign) { name = "Campaign 2025" }
        waitFor("the folder renamed") { server.brandAssets("folders").any { it.optString("name") == "Campaign 2025" } }

        folders.removeElement(folders.items.first { it.id == campaign.id })
        waitFor("the folder deleted") { server.brandAssets("folders").none { it.optLong("id") == campaign.id } }

        val photo = server.addBrandAsset(user, "images", JSONObject().put("type", "IMAGE").put("name", "Team photo").put("url", server.url + "files/team.jpg"))
        val summer = server.addBrandAsset(user, "folders", JSONObject().put("type", "FOLDER").put("name", "Summer"))
        val images = show(Screen.BRAND_KIT_IMAGES.create() as BrandKitImages).second
        waitFor("the image listed") { images.items.any { it.id == photo.getLong("id") } }
        val item = images.items.first { it.id == photo.getLong("id") }
        Event("cmdUpdateParentIdOfElement", null, -1, null, item, assets.BrandKitFolder(summer)).post()

        waitFor("the image moved") { server.brandAssets("images").first { it.optLong("id") == photo.getLong("id") }.optLong("parent_id") == summer.getLong("id") }
    }
}
