/*
 * Reports a failed audio import to the stored callback, with no part.
 */
package com.dorderio.app.model

import android.content.Context

class AddAudioFailure(
    val outer: AddAudioPartCallback,
    val t: Throwable?
) : (Context) -> Unit {
    override fun invoke(context: Context) = outer.callback(null, t)
}
