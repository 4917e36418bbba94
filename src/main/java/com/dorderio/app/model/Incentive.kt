package com.dorderio.app.model

import android.content.Context
import java.util.Collections

/**
 * Rewards the user can earn ([surplus] premium templates or credits) by validating their e-mail or
 * completing the account setup; [reward] names what earns it (a string, 0 for a step that offers nothing). The server's user configuration lists the incentives that apply
 * ("incentives"); one is offered until it has been awarded.
 */
enum class Incentive(val reward: Int, val surplus: Int) {
    VALIDATE(com.dorderio.menus.R.string.validate_your_email, 5),
    SETUP_START(0, 0),
    SETUP(com.dorderio.menus.R.string.finish_your_account_setup, 5);

    /** Offers the incentive to the user (the main screen shows its offer, cmdOfferIncentive) */
    fun offer(context: Context) {
        Event("cmdOfferIncentive", data = this).send()
    }

    /** Starts what earns the incentive (cmdStartIncentive) */
    fun launch(context: Context) {
        Event("cmdStartIncentive", data = this).send()
    }

    companion object {
        /** Incentives already awarded in this session */
        val awarded: MutableSet<Incentive> = Collections.synchronizedSet(mutableSetOf())

        /** The incentive to offer now: the first the server lists that is not awarded yet */
        fun current(): Incentive? {
            val listed = Cache.userConfig?.optJSONArray("incentives") ?: return null
            return (0 until listed.length()).mapNotNull { i -> entries.firstOrNull { it.name.equals(listed.optString(i), true) } }
                .firstOrNull { it.reward != 0 && it !in awarded }
        }
    }
}

/** Steps of the incentives the user has taken */
object Incentives {
    val triggered: MutableSet<Incentive> = Collections.synchronizedSet(mutableSetOf())

    /** Notes that the user started (or finished) the step of [incentive] and tells the screens */
    fun trigger(incentive: Incentive) {
        triggered.add(incentive)
        Event("cmdIncentiveTriggered", data = incentive).send()
    }
}
