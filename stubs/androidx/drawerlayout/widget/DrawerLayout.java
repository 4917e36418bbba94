// Stand-in for androidx.drawerlayout (DrawerLayout, DrawerListener): a FrameLayout whose children with a
// start/end layout_gravity are drawers, hidden until openDrawer shows them; a touch outside an open drawer
// closes it; listeners hear drawers open and close. The lock mode is kept for the caller to read, as there is
// no swipe here for it to stop.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private final List<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One mode is kept for both edges, and getDrawerLockMode ignores its argument; unlike
     * androidx, LOCK_MODE_LOCKED_CLOSED does not close an open drawer.
     */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public int getDrawerLockMode(int edgeGravity) {
        return lockMode;
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    private int side(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return 0;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child on that side wins, while androidx throws during measure when two
            // drawers share an edge.
            if (side(child) == wanted) return child;
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        return drawer;
    }

    private boolean isDrawer(View child) {
        int side = side(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) child.setVisibility(INVISIBLE);
    }

    public void openDrawer(int gravity) {
        View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() == VISIBLE) return;
        drawer.setVisibility(VISIBLE);
        // Listeners get one slide to 1 and then opened. Unlike androidx, which reports dragging,
        // settling and idle, onDrawerStateChanged is never called.
        for (DrawerListener l : new ArrayList<>(listeners)) {
            l.onDrawerSlide(drawer, 1f);
            l.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        close(requireDrawer(gravity));
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) close(getChildAt(i));
        }
    }

    private void close(View drawer) {
        if (drawer.getVisibility() != VISIBLE) return;
        drawer.setVisibility(INVISIBLE);
        for (DrawerListener l : new ArrayList<>(listeners)) {
            l.onDrawerSlide(drawer, 0f);
            l.onDrawerClosed(drawer);
        }
    }

    /** True when the touch is outside every open drawer while one is open. */
    private boolean outsideOpenDrawer(MotionEvent ev) {
        boolean open = false;
        Rect bounds = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isDrawer(child) || child.getVisibility() != VISIBLE) continue;
            open = true;
            child.getHitRect(bounds);
            if (bounds.contains((int) ev.getX(), (int) ev.getY())) return false;
        }
        return open;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN && outsideOpenDrawer(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && outsideOpenDrawer(ev)) {
            closeDrawers();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
