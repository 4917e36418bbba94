/*
 * Shared zero-argument predicate that re-evaluates canInviteTeam on every call and returns its
 * result as is.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.canInviteTeam
import kotlin.jvm.internal.Lambda

class InviteTeamAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = InviteTeamAvailable()
    }

    override fun invoke() = canInviteTeam()
}
