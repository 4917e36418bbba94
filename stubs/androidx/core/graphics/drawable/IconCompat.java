// Stand-in for androidx.core (graphics.drawable.IconCompat): wraps the platform android.graphics.drawable.Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(Icon.createWithResource(context, resId));
    }

    /**
     * Same Icon each call; androidx makes a new one.
     */
    public Icon toIcon() {
        return icon;
    }
}
