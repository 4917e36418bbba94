/*
 * Function object that forwards each invocation to iab.onLeave.
 */
package com.dorderio.app.utilities

internal class OnLeaveAction(private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() {
        iab.onLeave()
    }
}
