// Stand-in for zendesk.support.guide.ViewArticleActivity (Zendesk Support SDK): a plain screen showing one
// help-center page (URL from its intent) in a WebView; builder() gives the article screen's settings, which
// HelpCenterActivity takes with it.
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import zendesk.configurations.Configuration;

public class ViewArticleActivity extends Activity {
    static final String EXTRA_URL = "zendesk_url";
    static final String EXTRA_CONFIG = "zendesk_config";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private boolean contactUsButtonVisible = true;

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() { return new Config(contactUsButtonVisible); }
    }

    static final class Config implements Configuration {
        final boolean contactUsButtonVisible;

        Config(boolean contactUsButtonVisible) {
            this.contactUsButtonVisible = contactUsButtonVisible;
        }
    }

    /** Shows the page given in the intent; links open in the same view. */
    static WebView showPage(Activity activity) {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        activity.setContentView(webView);
        String url = activity.getIntent().getStringExtra(EXTRA_URL);
        if (url != null) webView.loadUrl(url);
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(this);
    }
}
