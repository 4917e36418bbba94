// Stand-in for com.android.installreferrer.api.ReferrerDetails (Play Install Referrer): the referrer a client read;
// no click or install times are known here, so they are 0.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;
    private final String installVersion;

    ReferrerDetails(String installReferrer, String installVersion) {
        this.installReferrer = installReferrer;
        this.installVersion = installVersion;
    }

    public String getInstallReferrer() { return installReferrer; }

    public long getReferrerClickTimestampSeconds() { return 0; }

    public long getInstallBeginTimestampSeconds() { return 0; }

    public long getReferrerClickTimestampServerSeconds() { return 0; }

    public long getInstallBeginTimestampServerSeconds() { return 0; }

    public String getInstallVersion() { return installVersion; }

    public boolean getGooglePlayInstantParam() { return false; }
}
