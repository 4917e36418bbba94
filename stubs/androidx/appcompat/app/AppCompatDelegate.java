// Stand-in for androidx.appcompat (AppCompatDelegate): the app-wide night mode. setDefaultNightMode applies the
// mode to every AppCompatActivity created afterwards (through its configuration) and recreates the running app's live ones.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_UNSPECIFIED = -100;
    public static final int MODE_NIGHT_AUTO_BATTERY = 3;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = MODE_NIGHT_UNSPECIFIED;
    private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    public static void setDefaultNightMode(int mode) {
        if (defaultNightMode == mode) return;
        defaultNightMode = mode;
        // The running app's live activities: those of the application the latest registered one belongs to.
        android.app.Application app = null;
        for (WeakReference<Activity> ref : activities) if (ref.get() != null) app = ref.get().getApplication();
        for (WeakReference<Activity> ref : new ArrayList<>(activities)) {
            Activity a = ref.get();
            if (a != null && a.getApplication() == app && !a.isFinishing() && !a.isDestroyed()) a.recreate();
        }
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    static void register(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    static void unregister(Activity activity) {
        activities.removeIf(r -> r.get() == null || r.get() == activity);
    }

    /** The configuration override for the current mode, or null when the system's setting stands. */
    static Configuration nightOverride(Configuration base) {
        int night;
        if (defaultNightMode == MODE_NIGHT_YES) night = Configuration.UI_MODE_NIGHT_YES;
        else if (defaultNightMode == MODE_NIGHT_NO) night = Configuration.UI_MODE_NIGHT_NO;
        else return null;
        Configuration c = new Configuration();
        c.uiMode = (base.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        return c;
    }
}
