/*
 * Opens the user options dialog for the team member at the given position, passing its company and
 * user ids as arguments.
 */
package com.dorderio.app.fragments

import com.dorderio.app.DialogScreen
import com.dorderio.core.util.withArgs

class TeamViewHolderOptions(private val team: Team) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        val item = team.items[p1]
        team.toolbarActivity?.showDialog(DialogScreen.USER_OPTIONS.create().withArgs(
            "argCompanyId" to item.companyId,
            "argUserId" to item.userId
        ))
    }
}
