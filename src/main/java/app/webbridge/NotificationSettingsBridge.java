package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

/**
 * JS-facing bridge for opening OS notification settings panels.
 * Wraps a single {@link Activity} used to launch the system intents.
 */
public class NotificationSettingsBridge {

    private final Activity activity;

    public NotificationSettingsBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called on the JavaScript bridge thread, so the work is moved to the UI thread. channelId may
     * be null or empty.
     */
    @JavascriptInterface
    public void open(String channelId) {
        activity.runOnUiThread(() -> openChannelSettings(channelId));
    }

    /**
     * Open the OS settings page for a specific notification channel.
     *
     * On Android 8.0+ (API 26) with a non-empty channel id, this launches
     * {@code Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS}; without a channel id
     * it opens the app's notification settings page. On older Android it opens
     * the generic app-details page, which is also the fallback on any failure.
     */
    private void openChannelSettings(String channelId) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null && !TextUtils.isEmpty(channelId)) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + activity.getPackageName()));
            }
            // NEW_TASK lets the system settings screen open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            // Any failure above, including a missing channel settings screen, falls back to the
            // app-details page. If that also fails, the call does nothing.
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + activity.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ignored2) {
                // No settings activity to launch — silently no-op.
            }
        }
    }
}
