// Stand-in for androidx.core (view.MenuItemCompat): hands on to the platform MenuItem.
package androidx.core.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    public static void setContentDescription(MenuItem item, CharSequence contentDescription) {
        item.setContentDescription(contentDescription);
    }
}
