/*
 * Shared action that starts an ACTION_VIEW intent for the URI parsed from Constants.websiteUrl; if
 * no installed app can handle that URI, startActivity's exception reaches the caller.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.app.utilities.Constants
import kotlin.jvm.internal.Lambda

class OpenWebsite private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = OpenWebsite()
    }

    override fun invoke(ctx: Context) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.websiteUrl())))
    }
}
