// Stand-in for androidx.viewpager (ViewPager, OnPageChangeListener): keeps its adapter's current page and the
// pages within the offscreen limit instantiated through the PagerAdapter protocol, lays them side by side,
// shows the current one, follows horizontal swipes and reports page scrolls, selections and scroll states.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final class Page {
        int position;
        final Object object;

        Page(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private PagerAdapter adapter;
    private int current;
    private int offscreenPageLimit = 1;
    private int pageMargin;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean laidOut;
    private boolean populating;
    private final int touchSlop;
    private float downX, lastX;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            this.adapter.startUpdate(this);
            for (Page page : pages) this.adapter.destroyItem(this, page.position, page.object);
            this.adapter.finishUpdate(this);
            pages.clear();
            scrollTo(0, 0);
        }
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            if (laidOut) populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, laidOut);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(adapter.getCount() - 1, item));
        if (item == current && !pages.isEmpty()) return;
        settle(item, smoothScroll);
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit == offscreenPageLimit) return;
        offscreenPageLimit = limit;
        if (laidOut) populate();
    }

    public int getPageMargin() {
        return pageMargin;
    }

    public void setPageMargin(int marginPixels) {
        pageMargin = marginPixels;
        requestLayout();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (adapter == null) return false;
        return direction < 0 ? current > 0 : current < adapter.getCount() - 1;
    }

    /** Makes item the current page, scrolls to it and tells the listeners. */
    private void settle(int item, boolean smooth) {
        boolean changed = item != current;
        current = item;
        if (laidOut) populate();
        if (smooth) setScrollState(SCROLL_STATE_SETTLING);
        scrollTo(current * pageWidth(), 0);
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            if (changed) l.onPageSelected(item);
        }
        for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrolled(item, 0f, 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrollStateChanged(state);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() + pageMargin;
    }

    private Page find(int position) {
        for (Page page : pages) if (page.position == position) return page;
        return null;
    }

    /** Destroys the pages out of reach of the current one and instantiates the missing ones. */
    void populate() {
        if (adapter == null || populating) return;
        populating = true;
        try {
            int count = adapter.getCount();
            int from = Math.max(0, current - offscreenPageLimit);
            int to = Math.min(count - 1, current + offscreenPageLimit);
            adapter.startUpdate(this);
            for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
                Page page = it.next();
                if (page.position < from || page.position > to) {
                    it.remove();
                    adapter.destroyItem(this, page.position, page.object);
                }
            }
            for (int i = from; i <= to; i++) {
                if (find(i) == null) pages.add(new Page(i, adapter.instantiateItem(this, i)));
            }
            pages.sort((a, b) -> Integer.compare(a.position, b.position));
            Page primary = find(current);
            adapter.setPrimaryItem(this, current, primary != null ? primary.object : null);
            adapter.finishUpdate(this);
        } finally {
            populating = false;
        }
        requestLayout();
    }

    void dataSetChanged() {
        int count = adapter.getCount();
        int newCurrent = current;
        adapter.startUpdate(this);
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page page = it.next();
            int position = adapter.getItemPosition(page.object);
            if (position == PagerAdapter.POSITION_UNCHANGED) continue;
            if (position == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, page.position, page.object);
                continue;
            }
            if (page.position == current) newCurrent = position;
            page.position = position;
        }
        adapter.finishUpdate(this);
        newCurrent = Math.max(0, Math.min(count - 1, newCurrent));
        boolean changed = newCurrent != current;
        current = newCurrent;
        if (laidOut) populate();
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(current);
        }
        requestLayout();
    }

    private Page pageOf(View child) {
        for (Page page : pages) if (adapter.isViewFromObject(child, page.object)) return page;
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (!laidOut) {
            laidOut = true;
            populate();
        }
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int step = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page page = adapter != null ? pageOf(child) : null;
            if (child.getVisibility() == GONE || page == null) continue;
            int left = getPaddingLeft() + page.position * step;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (!dragging) scrollTo(current * step, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        swipe(ev);
        return adapter != null && adapter.getCount() > 0;
    }

    /** Follows a horizontal drag; on release settles on the next or previous page when dragged far enough. */
    private boolean swipe(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) return false;
        int step = pageWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (Math.abs(ev.getX() - downX) <= touchSlop) return false;
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                int x = Math.max(0, Math.min((adapter.getCount() - 1) * step, getScrollX() + (int) (lastX - ev.getX())));
                lastX = ev.getX();
                scrollTo(x, 0);
                if (step > 0) {
                    int position = x / step, offset = x - position * step;
                    for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrolled(position, offset / (float) step, offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                float moved = downX - ev.getX();
                // Chooses the page by drag distance alone, a quarter page either way (with a
                // 400-pixel step, a drag of more than 100 pixels to the left goes to the next
                // page); the library also weighs fling speed.
                int target = moved > step / 4f ? current + 1 : moved < -step / 4f ? current - 1 : current;
                setScrollState(SCROLL_STATE_SETTLING);
                settle(Math.max(0, Math.min(adapter.getCount() - 1, target)), true);
                return true;
            default:
                return dragging;
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
