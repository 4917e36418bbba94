package app.webbridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

/**
 * Tells the page's app lock whether the app is in front and how long it was last away, so the page
 * can ask for the lock again after a long absence. Calls answer directly (no callback).
 */
public class ScreenStateTracker {

    private volatile boolean foreground = false;
    private volatile long leftAt = 0L;
    private volatile long lastAwayMs = 0L;

    public ScreenStateTracker(final Activity activity) {
        // Application-wide callbacks: only the host activity's events count, as in the navigation
        // guard.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivityResumed(Activity a) {
                if (a != activity) return;
                foreground = true;
                if (leftAt > 0L) lastAwayMs = SystemClock.elapsedRealtime() - leftAt;
            }
            @Override public void onActivityPaused(Activity a) {
                if (a != activity) return;
                foreground = false;
                leftAt = SystemClock.elapsedRealtime();
            }
            @Override public void onActivityDestroyed(Activity a) {
                if (a != activity) return;
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    @JavascriptInterface
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Milliseconds between the last pause and the resume after it; 0 when the app has not left the
     * screen yet.
     */
    @JavascriptInterface
    public long lastAwayMs() {
        return lastAwayMs;
    }
}
