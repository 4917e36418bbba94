// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In): a signed-in Google
// account. Only a test makes one (and hands it to GoogleSignIn.setTestAccount).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String idToken;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String email, String givenName, String familyName, String idToken, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }

    public String getEmail() { return email; }

    public String getGivenName() { return givenName; }

    public String getFamilyName() { return familyName; }

    /**
     * Joins the given and family names here, while the library's account returns a display name of
     * its own, not built from the two.
     */
    public String getDisplayName() {
        if (givenName == null) return familyName;
        return familyName == null ? givenName : givenName + " " + familyName;
    }

    public String getIdToken() { return idToken; }

    public Uri getPhotoUrl() { return photoUrl; }
}
