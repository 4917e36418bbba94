// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In). No account is signed in
// unless a test's own call to setTestAccount sets one; without it every sign-in result is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount account;

    private GoogleSignIn() {}

    /** Test hook: the account that sign-in then reports (null signs out). Nothing in the app calls it. */
    public static void setTestAccount(GoogleSignInAccount testAccount) {
        account = testAccount;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount signedIn = account;
        return signedIn != null ? Tasks.forResult(signedIn)
            : Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign in cancelled"));
    }
}
