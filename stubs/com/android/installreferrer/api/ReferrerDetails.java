// Stand-in for com.android.installreferrer.api.ReferrerDetails (Play Install Referrer): the referrer a client read.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;
    private final long clickSeconds;
    private final long installSeconds;
    private final String installVersion;

    ReferrerDetails(String installReferrer, long clickSeconds, long installSeconds, String installVersion) {
        this.installReferrer = installReferrer;
        this.clickSeconds = clickSeconds;
        this.installSeconds = installSeconds;
        this.installVersion = installVersion;
    }

    public String getInstallReferrer() { return installReferrer; }

    public long getReferrerClickTimestampSeconds() { return clickSeconds; }

    public long getInstallBeginTimestampSeconds() { return installSeconds; }

    public long getReferrerClickTimestampServerSeconds() { return clickSeconds; }

    public long getInstallBeginTimestampServerSeconds() { return installSeconds; }

    public String getInstallVersion() { return installVersion; }

    public boolean getGooglePlayInstantParam() { return false; }
}
