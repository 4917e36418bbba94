package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A time-limited offer: which offer ([type], "upgrade" or "credits"), the plan [period]
 * ("annual", "monthly" or none) and when it ends ([expiresAt], ms; 0 for never).
 */
class LimitedOffer(
    @SerializedName("type") val type: String,
    @SerializedName("period") val period: String,
    @SerializedName("expires_at") val expiresAt: Long
) {
    /** The offer is of [type] and has not ended (at [now], ms) */
    fun isActive(type: String, now: Long? = System.currentTimeMillis()): Boolean =
        this.type == type && (expiresAt == 0L || now == null || now < expiresAt)

    /** The offer is of [type], has a period or an end, and has not ended */
    fun isValid(type: String, now: Long? = System.currentTimeMillis()): Boolean =
        isActive(type, now) && (period.isNotEmpty() || expiresAt > 0L)
}
