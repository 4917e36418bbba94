package com.dorderio.app.utilities

import com.dorderio.core.base.prefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanChecksTest {

    /** A signed-in free user: a session, and no role, plan or credit the server reported. */
    @Before
    fun signInFreeUser() {
        prefs().edit().putString("user_token", "token-of-a-free-user").commit()
    }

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
        assertTrue(usesCredits)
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
        prefs().edit().putStringSet("prefsKeyRoles", setOf("pro")).commit()
        userPrefs.edit().putLong("prefsKeySubscriptionExpiration", System.currentTimeMillis() - 60_000L).commit()
        assertFalse(isPro)
        assertFalse(canUsePremium())
    }

    @Test
    fun rolesCountOnlyForASignedInUser() {
        prefs().edit().putStringSet("prefsKeyRoles", setOf("pro")).remove("user_token").commit()
        assertFalse(isSignedIn())
        assertFalse(isPro)
    }
}
