package app.webbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Lets page JavaScript show the same blocked-payment dialog the navigation guard shows, for
 * payment links the page catches itself (window.open, buttons).
 */
public class BlockedModalBridge {

    private final NavigationGuardClient navigationGuard;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BlockedModalBridge(NavigationGuardClient navigationGuard) {
        this.navigationGuard = navigationGuard;
    }

    /**
     * Called on the JavaScript bridge thread; the dialog is shown on the main thread.
     */
    @JavascriptInterface
    public void show() {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    navigationGuard.showBlockedDialog();
                } catch (Exception ignored) {
                    // The activity may be finishing; the page simply stays where it is.
                }
            }
        });
    }
}
