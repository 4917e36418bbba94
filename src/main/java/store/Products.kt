package store

import com.dorderio.app.utilities.ProductIds

/** The Play products whose purchases the keep-subscription screen checks. */
object Products {
    val ALL: List<String> get() = ProductIds.subscriptions + ProductIds.credits
}
