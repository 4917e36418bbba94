// Stand-in for com.facebook.login.LoginManager (Facebook SDK). There is no Facebook login screen here: a login
// reports cancel to the callback registered last (the screen that logs in), unless a test's own call set the current AccessToken, which is
// then reported as the login's result. logOut clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() { return instance; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        final ArrayList<FacebookCallback<LoginResult>> targets = new ArrayList<>(callbacks.values());
        // Only the screen that registered last hears the result, as only the logging-in screen gets it back.
        if (targets.size() > 1) targets.subList(0, targets.size() - 1).clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (FacebookCallback<LoginResult> callback : targets) {
                if (token == null) {
                    callback.onCancel();
                } else {
                    Set<String> granted = new HashSet<>(permissions == null ? new HashSet<>() : permissions);
                    granted.retainAll(token.getPermissions());
                    Set<String> denied = new HashSet<>(permissions == null ? new HashSet<>() : permissions);
                    denied.removeAll(token.getPermissions());
                    callback.onSuccess(new LoginResult(token, granted, denied));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
