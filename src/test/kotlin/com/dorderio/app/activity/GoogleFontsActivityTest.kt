package com.dorderio.app.activity

import android.content.Intent
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.storeUserState
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J39: the Google Fonts browser searches the catalog and adds a family to the brand kit (a plan feature). */
@RunWith(RobolectricTestRunner::class)
class GoogleFontsActivityTest : StandInServerTest() {

    @Before
    fun signIn() {
        val user = server.addUser("fonts${System.nanoTime()}@example.com", "secret123")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).putLong("user_id", user.id).commit()
        var loaded = false
        Fonts.fetchFonts(RuntimeEnvironment.getApplication()) { loaded = it }
        waitFor("the catalog") { loaded }
    }

    /** Opens the browser for the user's kit and searches it for "lob". */
    private fun searchLobster(): GoogleFontsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GoogleFontsActivity::class.java)
            .putExtra("argBrandKitContext", BrandKitContext.MANAGE_USER_ASSETS.ordinal)
        val activity = Robolectric.buildActivity(GoogleFontsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        waitFor("the families") { list.childCount == 3 }
        activity.findViewById<EditText>(R.id.etSearch).setText("lob")
        waitFor("the search result") { list.childCount == 1 }
        assertEquals("Lobster", list.getChildAt(0).findViewById<TextView>(R.id.tvFontFamily).text.toString())
        return activity
    }

    @Test
    fun searchesAndAddsAFontToTheKit() {
        storeUserState(JSONObject().put("roles", JSONArray().put("premium")))
        val activity = searchLobster()

        activity.findViewById<RecyclerView>(R.id.rv).getChildAt(0).findViewById<CompoundButton>(R.id.sEnabled).performClick()

        waitFor("the font stored") { server.brandAssets("fonts").any { it.toString().contains("Lobster") } }
    }

    @Test
    fun aFreeUserMeetsTheUpgradePrompt() {
        storeUserState(JSONObject().put("roles", JSONArray()))
        val activity = searchLobster()
        val stored = server.brandAssets("fonts").size

        val switch = activity.findViewById<RecyclerView>(R.id.rv).getChildAt(0).findViewById<CompoundButton>(R.id.sEnabled)
        switch.performClick()
        ShadowLooper.idleMainLooper()

        assertTrue(!switch.isChecked)
        assertEquals("com.dorderio.app.activity.UpgradeOfferActivity", shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(stored, server.brandAssets("fonts").size)
    }
}
