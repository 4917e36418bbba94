package billing

import com.dorderio.app.utilities.BillingError

/** Whether trying the billing request again may help (the error's own rule). */
val BillingError.isRetryable: Boolean get() = this.isRetryable
