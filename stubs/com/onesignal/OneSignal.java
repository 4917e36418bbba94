// Stand-in for com.onesignal.OneSignal (OneSignal 3.x, members under their R8 names): no push service is reached.
// Q(id) cancels a shown notification; N(Boolean) and i(Boolean) are two switches the legacy migration sets, kept
// as state (their real names are not recoverable from the calls).
package com.onesignal;

import android.app.ActivityThread;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

public final class OneSignal {
  static volatile boolean switchN;
  static volatile boolean switchI;

  private OneSignal() {}

  /** Cancels the notification with this id, as OneSignal.cancelNotification does. */
  public static void Q(int notificationId) {
    Application app = ActivityThread.currentApplication();
    if (app == null) return;
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(notificationId);
  }

  /** The same for an id kept as text (a stored job's notification id); null or not a number cancels nothing. */
  public static void Q(String notificationId) {
    if (notificationId != null && notificationId.matches("-?\\d+")) Q(Integer.parseInt(notificationId));
  }

  public static void N(boolean value) {
    switchN = value;
  }

  public static void i(boolean value) {
    switchI = value;
  }
}
