// Stand-in for androidx.appcompat (app.ActionBar): the support action bar, handing each call on to the
// platform android.app.ActionBar of the activity (window decor or the Toolbar given to setSupportActionBar).
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    public void hide() {
        bar.hide();
    }
}
