// Stand-in for the Play Integrity API (com.google.android.play.core.integrity): this build has no Play
// services, so every token request fails as the service does when it can't be reached (API_NOT_AVAILABLE).
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A token request for [nonce]. */
class IntegrityTokenRequest private constructor(val nonce: String?) {
    class Builder {
        private var nonce: String? = null
        fun setNonce(nonce: String?): Builder = apply { this.nonce = nonce }
        fun build(): IntegrityTokenRequest = IntegrityTokenRequest(nonce)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}

/** The signed verdict the service returns. */
abstract class IntegrityTokenResponse {
    abstract fun token(): String
}

/** A refused request and the service's error code. */
class IntegrityServiceException(val errorCode: Int) : Exception("Integrity API error ($errorCode)")

interface IntegrityManager {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse>
}

object IntegrityManagerFactory {
    /** The service's code for "Play services or the Play Store is not available". */
    const val API_NOT_AVAILABLE = -1

    @JvmStatic
    fun create(context: Context): IntegrityManager = object : IntegrityManager {
        override fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> =
            Tasks.forException(IntegrityServiceException(API_NOT_AVAILABLE))
    }
}
