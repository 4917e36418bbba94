package com.dorderio.app.model

import com.dorderio.app.network.AnyApiResponse as Response

/**
 * Lets a request be made where a result callback is required.
 */
object GenerateJpegOnTheFlyResult : (Response) -> Unit {
    override fun invoke(result: Response) {
        // The response is not used
    }
}
