package n

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.app.activity.PayPalActivity
import com.dorderio.app.utilities.Analytics

/**
 * Navigation of the PayPal checkout page in PayPalActivity. Pages stay in the web view; when the
 * page returns from checkout ("…/paypal/return" or "…/paypal/cancel") the screen closes and the
 * outcome is tracked with the screen's reason. The page's word alone unlocks nothing: credits and
 * plans are what the server reports.
 */
class PayPalWebViewClient(private val activity: PayPalActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        handle(request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handle(url)

    private fun handle(url: String): Boolean = when {
        url.contains("/paypal/return") -> {
            Analytics.track("PayPal checkout returned", mapOf("reason" to PayPalActivity.getReason(activity)))
            activity.finish()
            true
        }
        url.contains("/paypal/cancel") -> {
            Analytics.track("PayPal checkout cancelled", mapOf("reason" to PayPalActivity.getReason(activity)))
            activity.finish()
            true
        }
        else -> false
    }
}

/** Creates the PayPal order for the screen's reason on the server and loads its approval page in [webView]. */
fun PayPalActivity.loadPayPalCheckout(webView: WebView) {
    val body = okhttp3.FormBody.Builder().add("reason", PayPalActivity.getReason(this)).build()
    com.dorderio.app.network.FirestarterK<org.json.JSONObject>(this, "payment/paypal/orders", body, callback = { response ->
        response.result?.optString("approve_url")?.takeIf { it.isNotEmpty() && !isFinishing }?.let { webView.loadUrl(it) }
    })
}
