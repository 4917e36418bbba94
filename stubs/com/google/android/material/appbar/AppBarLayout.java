// Stand-in for Material Components (AppBarLayout, OnOffsetChangedListener): a vertical LinearLayout holding the
// toolbar and tabs; it does not scroll away, so it reports offset 0 to its listeners once laid out; lifted
// raises it.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();
    private boolean lifted;
    private boolean reported;

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        // A listener added after the first layout hears offset 0 at once, while the library's
        // AppBarLayout does not call a listener when it is added.
        if (reported) listener.onOffsetChanged(this, 0);
    }

    public boolean setLifted(boolean lifted) {
        if (this.lifted == lifted) return false;
        this.lifted = lifted;
        setElevation(lifted ? 4 * getResources().getDisplayMetrics().density : 0);
        return true;
    }

    public boolean isLifted() {
        return lifted;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!reported) {
            reported = true;
            for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) listener.onOffsetChanged(this, 0);
        }
    }
}
