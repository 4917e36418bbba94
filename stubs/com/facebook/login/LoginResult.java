// Stand-in for com.facebook.login.LoginResult (Facebook SDK): the token and the permissions of a login.
package com.facebook.login;

import com.facebook.AccessToken;
import java.util.Set;

public final class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() { return accessToken; }

    public Set<String> getRecentlyGrantedPermissions() { return recentlyGrantedPermissions; }

    public Set<String> getRecentlyDeniedPermissions() { return recentlyDeniedPermissions; }
}
