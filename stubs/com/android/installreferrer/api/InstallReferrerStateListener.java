// Stand-in for com.android.installreferrer.api.InstallReferrerStateListener (Play Install Referrer): connection callbacks.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
