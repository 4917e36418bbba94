/*
 * Every public method ends in the private record step, so each event is stored and logged the same
 * way. The overloads differ only in how the parameters arrive: a nullable map, pairs, or no
 * parameters. The purchase and screen helpers build fixed-key maps. The only shared state is the
 * list of records, which its own lock guards, and readers get a copy of it.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger

/**
 * Analytics as a plain local recorder: events and log lines are kept in memory (newest last, at
 * most [MAX_RECORDS]) and written to the log. Nothing is sent anywhere.
 */
object Analytics {
    /**
     * The stored map keeps null values as given, so a missing reason is recorded as "reason" to
     * null.
     */
    class Record(val name: String, val params: Map<String, Any?>)

    /**
     * When a 501st record arrives, the oldest is dropped, so the list never holds more than 500.
     */
    const val MAX_RECORDS = 500

    /**
     * The record step changes this list only while holding its lock, and records reads it the same
     * way.
     */
    private val recorded = ArrayList<Record>()

    /** The events recorded so far, oldest first. */
    val records: List<Record> get() = synchronized(recorded) { recorded.toList() }

    private fun record(name: String, params: Map<String, Any?>) {
        synchronized(recorded) {
            recorded += Record(name, params)
            // Each call adds exactly one record, so one removal from the front is enough to get
            // back to the cap.
            if (recorded.size > MAX_RECORDS) recorded.removeAt(0)
        }
        // Logging happens after the lock is released, so other threads are not held up by the log
        // write.
        Logger.debug("Analytics: $name $params")
    }

    /**
     * A null map is recorded as an empty one, and Java callers also get a form that takes only the
     * name.
     */
    @JvmStatic @JvmOverloads
    fun track(name: String, params: Map<String, Any?>? = null) = record(name, params.orEmpty())

    /**
     * For duplicate keys, toMap keeps the last pair, so ("a" to 1, "a" to 2) records {a=2}.
     */
    @JvmStatic
    fun track(name: String, vararg params: Pair<String, Any?>) = record(name, params.toMap())

    @JvmStatic @JvmOverloads
    fun logEvent(name: String, params: Map<String, Any?>? = null) = track(name, params)

    @JvmStatic
    fun logEventWithParams(name: String, params: Map<String, Any?>) = track(name, params)

    @JvmStatic
    fun logSimpleEvent(name: String) = track(name)

    @JvmStatic @JvmOverloads
    fun event(name: String, params: Map<String, Any?>? = null) = track(name, params)

    /** A plain log line; [color] is the colour the line had in the debug log view. */
    @JvmStatic
    fun log(message: String, color: String?) = record("log", mapOf("message" to message, "color" to color))

    /**
     * A missing reason is still stored as a null entry rather than left out of the map.
     */
    @JvmStatic @JvmOverloads
    fun trackScreen(screen: String, reason: String? = null) = track("Screen", mapOf("screen" to screen, "reason" to reason))

    @JvmStatic
    fun trackScreenEventually(screen: String) = trackScreen(screen)

    @JvmStatic
    fun logOfferShown(offer: String, reason: String?) = track("Offer shown", mapOf("offer" to offer, "reason" to reason))

    @JvmStatic
    fun logCheckout(flow: String?, product: String?, price: Double, currency: String, reason: String?) =
        track("Checkout", mapOf("flow" to flow, "product" to product, "price" to price, "currency" to currency, "reason" to reason))

    @JvmStatic
    fun logPurchaseIntent(flow: String?, product: String?, price: Double, currency: String, reason: String?) =
        track("Purchase intent", mapOf("flow" to flow, "product" to product, "price" to price, "currency" to currency, "reason" to reason))

    @JvmStatic
    fun logPurchase(success: Boolean, flow: String?, product: String?, price: Double, currency: String, reason: String?) =
        track("Purchase", mapOf("success" to success, "flow" to flow, "product" to product, "price" to price, "currency" to currency, "reason" to reason))

    /**
     * Unlike the other purchase loggers, this one accepts a null currency and records it as it is.
     */
    @JvmStatic
    fun logPayment(success: Boolean, flow: String?, product: String?, price: Double, currency: String?, reason: String?) =
        track("Payment", mapOf("success" to success, "flow" to flow, "product" to product, "price" to price, "currency" to currency, "reason" to reason))
}
