/*
 * Function object reporting iab.isUnlocked, read again on each invocation.
 */
package com.dorderio.app.utilities

internal class CheckUnlocked(private val iab: SubscriptionIab) : () -> Boolean {
    override fun invoke() = iab.isUnlocked
}
