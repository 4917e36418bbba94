package analytics

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics

/**
 * A screen that shows a limited offer (credit packs, upgrade discount): it hears app events while
 * the offer is up and records its screen view.
 */
interface OfferListener {
    /** Events posted on the main thread while the offer is shown; screens react to those they need. */
    fun onEventMainThread(event: Event) {}

    fun trackScreen(screen: String, reason: String? = null) = Analytics.trackScreen(screen, reason)
}
