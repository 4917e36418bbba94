// Stand-in for androidx.core (app.ActivityCompat): hands on to the platform Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void recreate(Activity activity) {
        activity.recreate();
    }
}
