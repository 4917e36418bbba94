package app

import com.dorderio.app.utilities.userToken

/** The credentials of the signed-in user's requests. */
object Network {
    fun authToken(): String = userToken
}
