// Stand-in for zendesk.support.guide.HelpCenterActivity (Zendesk Support SDK): a plain screen showing the
// help center (the initialised Zendesk URL + "hc/") in a WebView; builder() sets it up and shows it.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Arrays;
import zendesk.configurations.Configuration;
import zendesk.core.Zendesk;

/**
 * Builds an intent that opens the initialised Zendesk URL plus "hc/" in a WebView, and show()
 * starts it; the contact-us and conversations flags go into extras but change nothing here, unlike
 * the real SDK screen, which shows a native help-center interface with those buttons.
 */
public class HelpCenterActivity extends Activity {
    static final String EXTRA_CONTACT_US = "zendesk_contact_us";
    static final String EXTRA_CONVERSATIONS = "zendesk_conversations";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private boolean contactUsButtonVisible = true;
        private boolean showConversationsMenuButton = true;

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Builder withShowConversationsMenuButton(boolean show) {
            showConversationsMenuButton = show;
            return this;
        }

        public Intent intent(Context context, Configuration... configurations) {
            if (!Zendesk.INSTANCE.isInitialized()) throw new IllegalStateException("Zendesk is not initialised");
            String url = Uri.parse(Zendesk.INSTANCE.getZendeskUrl()).buildUpon().appendEncodedPath("hc/").build().toString();
            return new Intent(context, HelpCenterActivity.class)
                .putExtra(ViewArticleActivity.EXTRA_URL, url)
                .putExtra(EXTRA_CONTACT_US, contactUsButtonVisible)
                .putExtra(EXTRA_CONVERSATIONS, showConversationsMenuButton)
                .putExtra(ViewArticleActivity.EXTRA_CONFIG, new ArrayList<>(Arrays.asList(configurations)));
        }

        public void show(Context context, Configuration... configurations) {
            context.startActivity(intent(context, configurations));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewArticleActivity.showPage(this);
    }
}
