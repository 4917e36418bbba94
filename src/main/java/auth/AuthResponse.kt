package auth

import org.json.JSONObject

/**
 * The server's answer to a registration or social sign-up: its HTTP status and JSON body
 * (the session token on success, a `message` otherwise).
 */
class AuthResponse(val status: Int, val json: JSONObject?) {
    val isSuccess: Boolean get() = json != null && status in 200..202
    val message: String? get() = json?.optString("message")?.takeIf { it.isNotEmpty() }
}
