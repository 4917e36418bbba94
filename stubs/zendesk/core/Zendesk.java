// Stand-in for zendesk.core.Zendesk (Zendesk SDK): holds the help-center URL, app id, client id and identity.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() { return zendeskUrl != null; }

    public void setIdentity(Identity identity) { this.identity = identity; }

    public Identity getIdentity() { return identity; }

    /** The help-center URL given to init (null before init). */
    public String getZendeskUrl() { return zendeskUrl; }
}
