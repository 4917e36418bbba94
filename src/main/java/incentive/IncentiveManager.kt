package incentive

import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.userPrefs

/**
 * Records that the user earned an incentive. The reward itself (premium templates) is granted by
 * the server, which reports it with the user's details; nothing is unlocked here.
 */
object IncentiveManager {
    fun award(incentive: Incentive) {
        userPrefs.edit().putBoolean("prefsKeyIncentiveEarned_${incentive.name}", true).apply()
        Analytics.track("Incentive earned", mapOf("incentive" to incentive.name))
    }
}
