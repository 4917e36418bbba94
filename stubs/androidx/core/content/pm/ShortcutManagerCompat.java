// Stand-in for androidx.core (content.pm.ShortcutManagerCompat): hands on to the platform ShortcutManager.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public class ShortcutManagerCompat {
    /**
     * No API level check, unlike androidx: below API 25 there is no ShortcutManager, so these
     * calls fail instead of returning false or empty.
     */
    private static ShortcutManager manager(Context context) {
        return context.getApplicationContext().getSystemService(ShortcutManager.class); // one per app, as on a device
    }

    private static List<ShortcutInfo> platform(List<ShortcutInfoCompat> shortcuts) {
        List<ShortcutInfo> out = new ArrayList<>();
        for (ShortcutInfoCompat s : shortcuts) out.add(s.info);
        return out;
    }

    public static List<ShortcutInfoCompat> getDynamicShortcuts(Context context) {
        List<ShortcutInfoCompat> out = new ArrayList<>();
        for (ShortcutInfo s : manager(context).getDynamicShortcuts()) out.add(new ShortcutInfoCompat(s));
        return out;
    }

    public static boolean addDynamicShortcuts(Context context, List<ShortcutInfoCompat> shortcuts) {
        return manager(context).addDynamicShortcuts(platform(shortcuts));
    }

    public static boolean updateShortcuts(Context context, List<ShortcutInfoCompat> shortcuts) {
        return manager(context).updateShortcuts(platform(shortcuts));
    }

    public static void removeDynamicShortcuts(Context context, List<String> shortcutIds) {
        manager(context).removeDynamicShortcuts(shortcutIds);
    }
}
