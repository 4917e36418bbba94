// Stand-in for com.facebook.AccessToken (Facebook SDK): a Facebook access token. There is no current token
// unless a test's own call to setCurrentAccessToken sets one.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    /**
     * Keeps null or empty token and IDs; the Facebook SDK constructor throws.
     */
    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions, Date expirationTime) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions == null ? Collections.emptySet() : permissions));
        this.expires = expirationTime;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    /**
     * Only sets the field; the SDK also persists and broadcasts it.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }

    public String getToken() { return token; }

    public String getApplicationId() { return applicationId; }

    public String getUserId() { return userId; }

    public Set<String> getPermissions() { return permissions; }

    public Date getExpires() { return expires; }

    public boolean isExpired() { return new Date().after(expires); }
}
