package com.dorderio.app.fragments.library

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.menus.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu

/** J37: the brand assets hub shows the kit's tabs with the user's own kit, switches to the workspace's kit, and a pull refreshes a page. */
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
        val pull = workspace.recyclerView.parent as SwipeRefreshLayout
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f).forEach { (action, y) ->
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        waitFor("the workspace's fonts asked again") { server.received.count { it.path.endsWith("brand/companies/77/fonts") } > asked }
    }
}
