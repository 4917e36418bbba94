/*
 * Shared action that ignores its Context and posts a new Event named cmdInviteTeam each time it is
 * invoked.
 */
package com.dorderio.app.model

import android.content.Context
import kotlin.jvm.internal.Lambda

class PostInviteTeam private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = PostInviteTeam()
    }

    override fun invoke(ctx: Context) {
        Event("cmdInviteTeam").post()
    }
}
