/*
 * Parses Project from server-style JSON through fromJson with a Gson TypeToken, then checks the
 * derived flags. Ownership depends on created_by_id compared with the signed-in user's id, so
 * @Before adds a fresh user (made unique by nanoTime) and signs in before each test.
 */
package com.dorderio.app.model

import com.dorderio.core.util.fromJson
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectTest : StandInServerTest() {
    private lateinit var user: StandInServer.User
    private val me get() = user.id
    /**
     * An id one above the signed-in user's, used as the owner of a design that belongs to someone
     * else.
     */
    private val other get() = user.id + 1

    /**
     * The !! fails the test at once if parsing yields null.
     */
    private fun project(json: String): Project = json.fromJson(object : TypeToken<Project>() {})!!

    @Before
    fun signedIn() {
        user = server.addUser("project${System.nanoTime()}@example.com", "secret123")
        signIn(user)
    }

    @Test
    fun parsesTheServersDesignAndOnlyExplicitProblemFlagsCount() {
        // is_broken null and has_missing_fonts false must not count as problems. Only an explicit
        // true flag does, as is_being_processed shows in the next project.
        val p = project("""{"id":42,"name":"Menu","created_by_id":$me,"is_sharable":true,"is_broken":null,"has_missing_fonts":false}""")
        assertEquals("Menu", p.name)
        assertEquals(42L, p.designId)
        assertFalse(p.hasProblems)
        assertTrue(project("""{"id":1,"is_being_processed":true}""").hasProblems)
        assertTrue(p.isPrivate)
    }

    @Test
    fun onlyTheOwnerOfASharableDesignMayShareIt() {
        assertTrue(project("""{"id":1,"created_by_id":$me,"is_sharable":true}""").canShare)
        val others = project("""{"id":2,"created_by_id":$other,"is_sharable":true}""")
        // A sharable design owned by another user is reported as shared, yet canShare stays false
        // for the current user.
        assertTrue(others.isShared())
        assertFalse(others.canShare)
        assertFalse(project("""{"id":3,"created_by_id":$me,"is_sharable":false}""").canShare)
    }

    @Test
    fun aRestrictedUserSharesOnlyWithTheSharePermission() {
        // A role added to the user only reaches canShare after signing in again, so signIn follows
        // each change.
        user.roles += "restricted"
        signIn(user)
        assertFalse(project("""{"id":1,"created_by_id":$me,"is_sharable":true}""").canShare)
        user.roles += "share"
        signIn(user)
        assertTrue(project("""{"id":1,"created_by_id":$me,"is_sharable":true}""").canShare)
    }
}
