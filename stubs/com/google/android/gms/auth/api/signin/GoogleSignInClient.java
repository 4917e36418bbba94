// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In): gives the sign-in
// intent, signs in silently only when an account is signed in, and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** The intent of the sign-in screen; no screen answers it here, so no account comes back from it. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Tasks.forResult(account)
            : Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "Sign in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.setTestAccount(null);
        return Tasks.forResult(null);
    }

}
