/*
 * Gives sign-in screens a shared base activity. Most SignIn methods forward to SignIn.DefaultImpls
 * with this activity as the receiver, while the activity holds the state those helpers read and
 * write: the Facebook CallbackManager, the GoogleAuthentication client and five boolean flags.
 * Lifecycle overrides drive the flags. onCreate sets finishOnExit, every start-activity override
 * sets launchedExternal, onStart clears launchedExternal and awaitingResult, and finish() calls
 * setSignedOut(true) only when finishOnExit is set and no activity was launched since the last
 * onStart. onActivityResult and onStop hand results and stop handling to the sign-in helpers, and
 * onDestroy releases the Facebook callbacks.
 */
package com.dorderio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.app.utilities.GoogleAuthentication;
import com.dorderio.core.activity.ToolbarActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.dorderio.core.util.Logger;

import kotlin.Unit;

import auth.AuthResponse;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public abstract class SignInActivity extends ToolbarActivity implements SignIn {
    /**
     * Null until setFbCallbacks runs. onDestroy reads it directly, so a screen that never set it
     * simply skips the release.
     */
    public CallbackManager facebookCallbacks;
    /**
     * setGoogleClient accepts null without a check, and getGoogleClient throws while this is null.
     */
    public GoogleAuthentication googleAuthentication;
    public boolean loggingIn;
    public boolean verificationRequired;
    /**
     * True from onCreate onward unless setFinishOnExit changes it. finish() reads it together with
     * launchedExternal.
     */
    public boolean finishOnExit;
    /**
     * Set by every start-activity override and cleared in onStart. It is therefore true only
     * between launching another activity and this one starting again.
     */
    public boolean launchedExternal;
    /**
     * Cleared in onStart; otherwise it changes only through setAwaitingResult.
     */
    public boolean awaitingResult;

    @Override
    public void updateVerification(final boolean verified) {
        SignIn.DefaultImpls.updateVerification(this, verified);
    }

    @Override
    public void setupSignIn(final Bundle savedInstanceState) {
        // The saved state is not passed on; the helper receives only the activity.
        SignIn.DefaultImpls.setupSignIn(this);
    }

    @Override
    public void showSignInFailure(final String flow, final String reason, final String accountEmail, final boolean isGoogle, final String idToken, final String title, final String number, final Throwable t, final Function0<Unit> callback) {
        // flow, reason and title are required. The other arguments may be null and pass straight
        // through to the helper.
        Intrinsics.checkNotNullParameter(flow, "flow");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(title, "title");
        SignIn.DefaultImpls.showSignInFailure(this, flow, reason, accountEmail, isGoogle, idToken, title, number, t, callback);
    }

    @Override
    public void setLaunchedExternal(final boolean launchedExternal) {
        this.launchedExternal = launchedExternal;
    }

    @Override
    public void logFlowEvent(final String flow, final Object listing, final int price, final String status, final boolean good, final String idHwShop, final String email) {
        Intrinsics.checkNotNullParameter(flow, "flow");
        SignIn.DefaultImpls.logFlowEvent(this, flow, listing, price, status, good, idHwShop, email);
    }

    /**
     * Not an override here; isEmailSignInAllowed returns the same value.
     */
    public boolean isEmailSignInRequired() {
        return SignIn.DefaultImpls.isEmailSignInRequired(this);
    }

    @Override
    public boolean isFinishOnExit() {
        return this.finishOnExit;
    }

    @Override
    public TextView getFbButton() {
        // findViewById gives null when the layout lacks this id, and the instanceof check also
        // yields null for a view that is not a TextView, so callers must handle null.
        final View viewById = this.findViewById(com.dorderio.menus.R.id.bLoginFacebook);
        TextView textView;
        if (viewById instanceof TextView) {
            textView = (TextView)viewById;
        }
        else {
            textView = null;
        }
        return textView;
    }

    @Override
    public void signInWithGoogleAccount(final GoogleSignInAccount account, final boolean isRegistration, final String source, final String campaign, final Boolean subscribeToNewsletter) {
        Intrinsics.checkNotNullParameter(account, "account");
        SignIn.DefaultImpls.signInWithGoogleAccount(this, account, isRegistration, source, campaign, subscribeToNewsletter);
    }

    @Override
    public boolean isAwaitingResult() {
        return this.awaitingResult;
    }

    @Override
    public void checkEmailExists(final String email, final Function2<? super String, ? super String, Unit> onResult) {
        SignIn.DefaultImpls.checkEmailExists(this, email, onResult);
    }

    @Override
    public void handleGoogleAccount(final GoogleSignInAccount googleAccount) {
        Intrinsics.checkNotNullParameter(googleAccount, "googleAccount");
        SignIn.DefaultImpls.handleGoogleAccount(this, googleAccount);
    }

    @Override
    public boolean needsSignIn() {
        return SignIn.DefaultImpls.needsSignIn(this);
    }

    @Override
    public void setLoggingIn(final boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    @Override
    public boolean isLoggedIn() {
        return SignIn.DefaultImpls.isLoggedIn(this);
    }

    @Override
    public void ensureLoggedIn(final boolean verification, final String loginSource, final Function1<? super String, Unit> onResult, final Function0<Unit> proceed) {
        // Only proceed is required; verification, loginSource and onResult reach the helper
        // unchecked.
        Intrinsics.checkNotNullParameter(proceed, "proceed");
        SignIn.DefaultImpls.ensureLoggedIn(this, verification, loginSource, onResult, proceed);
    }

    @Override
    public void signInWithFacebook(final AccessToken token, final String smartName, final String userName, final String picture, final boolean isRegistration, final boolean skipSync, final String source, final String campaign, final Boolean subscribeToNewsletter) {
        Intrinsics.checkNotNullParameter(token, "token");
        SignIn.DefaultImpls.signInWithFacebook(this, token, smartName, userName, picture, isRegistration, skipSync, source, campaign, subscribeToNewsletter);
    }

    @Override
    public boolean isLoggingIn() {
        return this.loggingIn;
    }

    /**
     * This must be set through setFbCallbacks before it is first read. Reading it while
     * unset ends in an exception rather than returning null.
     */
    @Override
    public CallbackManager getFbCallbacks() {
        final CallbackManager facebookCallbacks = this.facebookCallbacks;
        if (facebookCallbacks != null) {
            return facebookCallbacks;
        }
        Intrinsics.throwUninitializedPropertyAccessException("fbCallbacks");
        // Never reached, because the call above always throws. It only lets the method end without
        // a return value.
        throw null;
    }

    @Override
    public void signInWithFacebookToken(final AccessToken token, final String email, final String fullName, final String number, final boolean isRegistration) {
        Intrinsics.checkNotNullParameter(token, "token");
        SignIn.DefaultImpls.signInWithFacebookToken(this, token, email, fullName, number, isRegistration);
    }

    @Override
    public View getProgressView() {
        final View viewById = this.findViewById(com.dorderio.menus.R.id.progressMain);
        View view;
        // A non-null result of findViewById is always a View, so this returns null only when
        // progressMain is missing from the layout.
        if (viewById instanceof View) {
            view = (View)viewById;
        }
        else {
            view = null;
        }
        return view;
    }

    @Override
    public void setVerificationRequired(final boolean verificationRequired) {
        this.verificationRequired = verificationRequired;
    }

    @Override
    public boolean isEmailSignInAllowed() {
        // Email sign-in counts as allowed exactly when isEmailSignInRequired returns true.
        return this.isEmailSignInRequired();
    }

    @Override
    public void registerWithEmail(final String emailWithSuffix, final String password, final String firstName, final String lastName, final String referrer, final String url, final String material, final String source, final String campaign, final String idConversion, final Boolean subscribeToNewsletter, final Function1<? super AuthResponse, Unit> callback) {
        // Only the callback is required. Every registration field, including the password, may be
        // null at this point.
        Intrinsics.checkNotNullParameter(callback, "callback");
        SignIn.DefaultImpls.registerWithEmail(this, emailWithSuffix, password, firstName, lastName, referrer, url, material, source, campaign, idConversion, subscribeToNewsletter, callback);
    }

    @Override
    public boolean isVerificationRequired() {
        return this.verificationRequired;
    }

    @Override
    public boolean isLaunchedExternal() {
        return this.launchedExternal;
    }

    @Override
    public void onSignInChanged(final boolean signedIn) {
    }

    @Override
    public boolean getHasGoogleButton() {
        // True only when getGoogleButton finds a view in the current layout.
        return this.getGoogleButton() != null;
    }

    @Override
    public void signInWithEmail(final String emailWithSuffix, final String password, final String hwShopId, final String referrer, final Function1<? super String, Unit> onSuccess, final Function1<? super String, Unit> onUserDoesNotExist, final Function1<? super String, Unit> onWrongCredentials) {
        // The email, password and both failure callbacks are required. onSuccess, hwShopId and
        // referrer may be null.
        Intrinsics.checkNotNullParameter(emailWithSuffix, "emailWithSuffix");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(onUserDoesNotExist, "onUserDoesNotExist");
        Intrinsics.checkNotNullParameter(onWrongCredentials, "onWrongCredentials");
        SignIn.DefaultImpls.signInWithEmail(this, emailWithSuffix, password, hwShopId, referrer, onSuccess, onUserDoesNotExist, onWrongCredentials);
    }

    @Override
    public void finish() {
        // Example: the user opens this screen, so finishOnExit is true after onCreate, then leaves
        // without launching anything. launchedExternal is false, so setSignedOut(true) runs. If
        // the screen instead started another activity and is finished before onStart runs again,
        // launchedExternal is true and the call is skipped.
        if (this.finishOnExit && !this.launchedExternal) {
            SignIn.DefaultImpls.setSignedOut(this, true);
        }
        // The superclass finish runs in every case, after any signed-out mark.
        super.finish();
    }

    /**
     * A screen that consumes the back press (getNeedsSignIn, e.g. leaving the forgot-password form)
     * stays open; otherwise the user leaves it.
     */
    @Override
    public void onBackPressed() {
        if (!this.getNeedsSignIn()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setFbCallbacks(final CallbackManager manager) {
        // Null is rejected here, so once a manager is set, getFbCallbacks can no longer throw.
        Intrinsics.checkNotNullParameter(manager, "<set-?>");
        this.facebookCallbacks = manager;
    }

    @Override
    public void setFinishOnExit(final boolean finishOnExit) {
        this.finishOnExit = finishOnExit;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // A failure in the superclass handling is logged and swallowed, so the sign-in step
            // below still runs for every request.
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch (final Throwable t) {
            // 6 is the error log priority
            Logger.log(6, t);
        }
        // Runs after the superclass for every result, including results the superclass already
        // handled.
        SignIn.DefaultImpls.onActivityResultSignIn(this, requestCode, resultCode, data);
    }

    @Override
    public boolean isSocialLoginEnabled() {
        return SignIn.DefaultImpls.isSocialLoginEnabled(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving a sign-in screen without signing in marks the user signed out (see finish()).
        this.finishOnExit = true;
        // Runs after super.onCreate and after finishOnExit is set, so the helper already sees the
        // flag as true.
        SignIn.DefaultImpls.setUpSignIn(this);
    }

    public void showAlert(final String msg, final boolean showProgress) {
        // Shows the message through the helper's info display, passing showProgress through
        // unchanged.
        SignIn.DefaultImpls.showInfo(this, msg, showProgress);
    }

    @Override
    public void completeSignIn(final String email, final boolean useGoogleSignOut) {
        Intrinsics.checkNotNullParameter(email, "email");
        // The helper runs first. finish() then applies its finishOnExit and launchedExternal
        // check, so whether setSignedOut(true) follows depends on those flags at that moment.
        SignIn.DefaultImpls.completeSignIn(this, email, useGoogleSignOut);
        this.finish();
    }

    @Override
    public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode, final Bundle options) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The launch is marked before delegating, so a finish() of this screen afterwards does not
        // call setSignedOut(true) until onStart clears the flag.
        this.setLaunchedExternal(true);
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public void startActivityFromChild(final Activity child, final Intent intent, final int requestCode, final Bundle options) {
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.setLaunchedExternal(true);
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void setAwaitingResult(final boolean awaitingResult) {
        this.awaitingResult = awaitingResult;
    }

    @Override
    public void setSignedOut(final boolean signedOut) {
        SignIn.DefaultImpls.setSignedOut(this, signedOut);
    }

    @Override
    public void startActivity(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Same marking as the other start overrides, so a plain launch also suppresses the
        // signed-out mark on finish.
        this.setLaunchedExternal(true);
        super.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back to the foreground clears both flags. A later finish() with finishOnExit set
        // then calls setSignedOut(true) again.
        this.awaitingResult = false;
        this.launchedExternal = false;
    }

    @Override
    public void setGoogleClient(final GoogleAuthentication authentication) {
        // Stores the value as given; passing null makes getGoogleClient throw again.
        this.googleAuthentication = authentication;
    }

    /**
     * Like getFbCallbacks, this never returns null. It must be set through
     * setGoogleClient first.
     */
    @Override
    public GoogleAuthentication getGoogleClient() {
        final GoogleAuthentication googleAuthentication = this.googleAuthentication;
        if (googleAuthentication == null) {
            Intrinsics.throwUninitializedPropertyAccessException("googleClient");
            throw null;
        }
        return googleAuthentication;
    }

    @Override
    public void sendPasswordReset(final String email, final String subbrand) {
        SignIn.DefaultImpls.sendPasswordReset(this, email, subbrand);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A request code of -1 asks for no result. Only result-returning launches call
        // onSignInChanged(false) first.
        if (requestCode != -1) {
            this.onSignInChanged(false);
        }
        this.setLaunchedExternal(true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public View getGoogleButton() {
        // Returns null when the layout has no Google login view, which makes getHasGoogleButton()
        // false.
        final View viewById = this.findViewById(com.dorderio.menus.R.id.bLoginGoogle);
        View view;
        if (viewById instanceof View) {
            view = (View)viewById;
        }
        else {
            view = null;
        }
        return view;
    }

    @Override
    public void onEventMainThread(final Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Only the event is required; handling is left to the shared helper.
        SignIn.DefaultImpls.onEventMainThread(this, event);
    }

    @Override
    public void onDestroy() {
        // The field is read directly because getFbCallbacks would throw when no manager was ever
        // set.
        if (this.facebookCallbacks != null) {
            FacebookKt.releaseCallbacks(this.facebookCallbacks);
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Sign-in stop handling runs before the superclass stops the activity.
        SignIn.DefaultImpls.onSignInStop(this);
        super.onStop();
    }

    @Override
    public void showError(final String msg, final boolean showProgress) {
        SignIn.DefaultImpls.showError(this, msg, showProgress);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Same rule as the two-argument overload: only launches that expect a result notify
        // onSignInChanged(false) before setting launchedExternal.
        if (requestCode != -1) {
            this.onSignInChanged(false);
        }
        this.setLaunchedExternal(true);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean handlesSignIn() {
        // Always true for this class, so code checking the flag treats every subclass as handling
        // sign-in unless it overrides this.
        return true;
    }

    @Override
    public ToolbarActivity getActivity() {
        // Returns itself, so the shared SignIn helpers work on this activity's views and
        // lifecycle.
        return this;
    }
}
