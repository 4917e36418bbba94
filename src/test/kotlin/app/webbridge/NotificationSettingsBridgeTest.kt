/*
 * Runs NotificationSettingsBridge on a bare Robolectric activity and checks the settings intent it
 * starts: a channel id opens that channel's page, an empty id the app's page.
 */
package app.webbridge

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsBridgeTest {

    /**
     * Idling the main looper runs whatever open posted before the started intent is read;
     * nextStartedActivity then returns that intent.
     */
    private fun openedBy(channelId: String?): android.content.Intent {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NotificationSettingsBridge(activity).open(channelId)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun channelIdOpensThatChannelsSettings() {
        val intent = openedBy("orders")
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
        assertEquals("orders", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // The package extra names the app whose channel settings are shown.
        assertEquals("com.dorderio.menus", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun emptyChannelIdOpensTheAppsNotificationSettings() {
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, openedBy("").action)
    }
}
