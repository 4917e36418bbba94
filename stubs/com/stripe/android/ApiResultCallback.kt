// Stand-in for com.stripe.android.ApiResultCallback (Stripe Android): the answer to a Stripe API call.
package com.stripe.android

interface ApiResultCallback<in ResultType : Any> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
