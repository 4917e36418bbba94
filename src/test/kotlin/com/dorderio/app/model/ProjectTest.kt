package com.dorderio.app.model

import com.dorderio.app.utilities.storeUserState
import com.dorderio.core.base.prefs
import com.dorderio.core.util.fromJson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectTest {

    private fun project(json: String): Project = json.fromJson(object : TypeToken<Project>() {})!!

    /** Signed in as user 7, with the roles the server reported. */
    private fun signIn(vararg roles: String) {
        prefs().edit().putString("user_token", "t").commit()
        storeUserState(JSONObject().put("id", 7L).put("roles", org.json.JSONArray(roles.toList())))
    }

    @Before
    fun signedIn() = signIn()

    @Test
    fun parsesTheServersDesignAndOnlyExplicitProblemFlagsCount() {
        val p = project("""{"id":42,"name":"Menu","created_by_id":7,"is_sharable":true,"is_broken":null,"has_missing_fonts":false}""")
        assertEquals("Menu", p.name)
        assertEquals(42L, p.designId)
        assertFalse(p.hasProblems)
        assertTrue(project("""{"id":1,"is_being_processed":true}""").hasProblems)
        assertTrue(p.isPrivate)
    }

    @Test
    fun onlyTheOwnerOfASharableDesignMayShareIt() {
        assertTrue(project("""{"id":1,"created_by_id":7,"is_sharable":true}""").canShare)
        val others = project("""{"id":2,"created_by_id":8,"is_sharable":true}""")
        assertTrue(others.isShared())
        assertFalse(others.canShare)
        assertFalse(project("""{"id":3,"created_by_id":7,"is_sharable":false}""").canShare)
    }

    @Test
    fun aRestrictedUserSharesOnlyWithTheSharePermission() {
        signIn("restricted")
        assertFalse(project("""{"id":1,"created_by_id":7,"is_sharable":true}""").canShare)
        signIn("restricted", "share")
        assertTrue(project("""{"id":1,"created_by_id":7,"is_sharable":true}""").canShare)
    }
}
