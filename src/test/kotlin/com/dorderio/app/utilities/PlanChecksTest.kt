/*
 * Checks the plan and permission getters in this package against a user whose roles and details
 * are set on StandInServer. Edits to user.roles or user.details only reach these checks after the
 * next signIn, so each test that changes them signs in again before asserting.
 */
package com.dorderio.app.utilities

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanChecksTest : com.dorderio.standin.StandInServerTest() {
    /**
     * A new user is added per test instance, with nanoTime keeping each e-mail distinct.
     */
    private val user = server.addUser("plan${System.nanoTime()}@example.com", "secret1")

    /** A signed-in free user: a session, and no role, plan or credit the server reported. */
    @Before
    fun signInFreeUser() = signIn(user)

    @Test
    fun freeUserPassesNoPlanCheck() {
        assertTrue(isSignedIn())
        assertFalse(isPro)
        assertFalse(isProPlus)
        assertFalse(canUsePremium())
        assertFalse(canSchedule())
        assertFalse(canEditPdf())
        assertFalse(canRemoveBackground())
        assertFalse(canBrowseImages())
        assertFalse(canShowAllTemplates())
        assertFalse(isBusinessAccount())
        assertFalse(canInviteTeam())
        assertFalse(usesCredits)
        // Offers are the only check here that stays true for a free user.
        assertTrue(canShowOffers())
    }

    @Test
    fun freeUserWithoutCreditsCannotTryPaidFeatures() {
        assertFalse(canTryAiImage())
        assertFalse(canTryAiWrite())
        assertFalse(canTryAnimation())
    }

    @Test
    fun planTheServerReportedAsExpiredIsOver() {
        user.roles += "ROLE_PRO"
        // The expiration is in epoch seconds and set one minute in the past. ROLE_PRO alone
        // therefore does not make isPro true.
        user.details.put("subscription_expiration", System.currentTimeMillis() / 1000 - 60)
        signIn(user)
        assertFalse(isPro)
        assertFalse(canUsePremium())
    }

    @Test
    fun rolesCountOnlyForASignedInUser() {
        user.roles += "ROLE_PRO"
        signIn(user)
        assertTrue(isPro)
        // With keepCredentials false the session is dropped, so the ROLE_PRO role no longer
        // counts.
        resetSession(keepCredentials = false)
        assertFalse(isSignedIn())
        assertFalse(isPro)
    }
}
