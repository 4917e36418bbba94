// Stand-in for OneSignal's internal activity-lifecycle hook (R8 name com.onesignal.k4): a(activity) records the
// activity that was created, as the SDK tracks the current activity for in-app messages.
package com.onesignal;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class k4 {
  static volatile WeakReference<Activity> current;

  private k4() {}

  public static void a(Activity activity) {
    current = new WeakReference<>(activity);
  }
}
