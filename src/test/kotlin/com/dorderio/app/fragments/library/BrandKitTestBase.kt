package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.activity.FabContainerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.storeUserState
import com.dorderio.core.base.prefs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** The brand-kit job tests: a signed-in user, the kit screens shown in a container activity. */
abstract class BrandKitTestBase : StandInServerTest() {
    lateinit var user: StandInServer.User

    @Before
    fun signIn() {
        Cache.clear() // what signing out does: the previous user's kit is forgotten
        user = server.addUser("kit${System.nanoTime()}@example.com", "secret123")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).putLong("user_id", user.id).commit()
        storeUserState(JSONObject().put("id", user.id).put("validated", true).put("roles", JSONArray()))
    }

    /** The plan the user bought (the test's own call: the stand-ins sell none). */
    fun premium() = storeUserState(JSONObject().put("id", user.id).put("validated", true).put("roles", JSONArray().put("premium")))

    /** Shows [screen] for the user's own kit in a container activity. */
    fun <F : ScreenFragment> show(screen: F): Pair<FabContainerActivity, F> {
        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        screen.arguments = (screen.arguments ?: Bundle()).apply { putInt("argBrandKitContext", BrandKitContext.MANAGE_USER_ASSETS.ordinal) }
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, screen).commitNow()
        return activity to screen
    }

    /** Types [text] into the dialog shown last and confirms it */
    fun answerDialog(text: String) {
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        generateSequence(listOf(dialog.window!!.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<android.widget.EditText>().first().setText(text)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The shown row of a list that shows [text] */
    fun ViewGroup.rowWith(text: String): View = (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }
}
