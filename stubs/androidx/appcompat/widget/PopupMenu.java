// Stand-in for androidx.appcompat (widget.PopupMenu): the platform android.widget.PopupMenu; its click
// listener type is the platform one, so menu item clicks are delivered by the platform popup.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {
    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {}

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public PopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }
}
