// Stand-in for Material Components (TabLayout, Tab, OnTabSelectedListener): a horizontally scrolling row of tab
// views (text, icon or a custom view); a click selects a tab and the listeners hear it; setupWithViewPager
// makes one tab per page titled by the adapter and keeps tab and page selection in step.
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;
    private int mode = MODE_FIXED;
    private ColorStateList textColors;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageListener;
    private OnTabSelectedListener pagerTabListener;
    private final DataSetObserver pagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateFromPager();
        }
    };

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Tab newTab() {
        return new Tab();
    }

    public void addTab(Tab tab) {
        addTab(tab, tabs.isEmpty());
    }

    /**
     * No check is made that the tab came from this layout's newTab(); the library throws
     * IllegalArgumentException for a tab made by another TabLayout.
     */
    public void addTab(Tab tab, boolean setSelected) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, tabParams());
        tab.refresh();
        if (setSelected) selectTab(tab);
    }

    public void removeAllTabs() {
        strip.removeAllViews();
        for (Tab tab : tabs) tab.position = -1;
        tabs.clear();
        selected = null;
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selected != null ? selected.position : -1;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.remove(listener);
    }

    public int getTabMode() {
        return mode;
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        for (Tab tab : tabs) tab.view.setLayoutParams(tabParams());
    }

    private LinearLayout.LayoutParams tabParams() {
        return mode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    void selectTab(Tab tab) {
        if (tab == selected) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) if (tab != null) l.onTabReselected(tab);
            return;
        }
        Tab old = selected;
        selected = tab;
        if (old != null) {
            old.view.setSelected(false);
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabUnselected(old);
        }
        if (tab != null) {
            // Only the view's selected state marks the tab; unlike the library, no indicator line
            // is drawn under it and the strip does not scroll to bring it into view.
            tab.view.setSelected(true);
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabSelected(tab);
        }
    }

    public void setupWithViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            removeOnTabSelectedListener(pagerTabListener);
        }
        if (pagerAdapter != null) pagerAdapter.unregisterDataSetObserver(pagerObserver);
        pager = viewPager;
        pagerAdapter = null;
        if (viewPager == null) return;
        pageListener = new ViewPager.OnPageChangeListener() {
            // Ignoring scroll progress means nothing moves while a page is dragged; the library
            // slides its indicator along with the pager.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position != getSelectedTabPosition() && position < tabs.size()) selectTab(tabs.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
        pagerTabListener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                if (pager != null) pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        };
        addOnTabSelectedListener(pagerTabListener);
        // The adapter is read once here; a later adapter swap on the pager goes unnoticed, whereas
        // the library listens for adapter changes and rebuilds the tabs.
        pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter != null) pagerAdapter.registerDataSetObserver(pagerObserver);
        populateFromPager();
    }

    private void populateFromPager() {
        removeAllTabs();
        if (pagerAdapter == null) return;
        for (int i = 0; i < pagerAdapter.getCount(); i++) addTab(newTab().setText(pagerAdapter.getPageTitle(i)), false);
        Tab current = getTabAt(pager.getCurrentItem());
        if (current != null) selectTab(current);
    }

    public final class Tab {
        final FrameLayout view;
        private final TextView label;
        private CharSequence text;
        private Drawable icon;
        private View customView;
        int position = -1;

        Tab() {
            view = new FrameLayout(getContext());
            view.setClickable(true);
            view.setOnClickListener(v -> select());
            label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setAllCaps(true);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            label.setPadding(pad, 0, pad, 0);
            view.addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public int getPosition() {
            return position;
        }

        public CharSequence getText() {
            return text;
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            refresh();
            return this;
        }

        public Tab setText(int resId) {
            return setText(getResources().getText(resId));
        }

        public Drawable getIcon() {
            return icon;
        }

        public Tab setIcon(Drawable icon) {
            this.icon = icon;
            refresh();
            return this;
        }

        public Tab setIcon(int resId) {
            return setIcon(getContext().getDrawable(resId));
        }

        public View getCustomView() {
            return customView;
        }

        public Tab setCustomView(View customView) {
            if (this.customView != null) view.removeView(this.customView);
            this.customView = customView;
            if (customView != null) view.addView(customView);
            refresh();
            return this;
        }

        /**
         * A tab not yet added is still selected here and keeps position -1; the library throws
         * IllegalArgumentException for a tab not attached to a TabLayout.
         */
        public void select() {
            selectTab(this);
        }

        public boolean isSelected() {
            return selected == this;
        }

        void refresh() {
            label.setVisibility(customView == null ? View.VISIBLE : View.GONE);
            label.setText(text);
            label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            if (textColors != null) label.setTextColor(textColors);
            view.setContentDescription(text);
        }
    }
}
