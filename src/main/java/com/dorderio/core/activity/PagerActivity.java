/*
 * Provides the base for activities that show their screens as pages of a ViewPager, with an
 * optional tab layout. Nearly every paging operation is delegated to Pager.DefaultImpls with this
 * activity passed in. This class owns the state those defaults read and write: the page list and
 * its title, icon and tag lists, the fragment per position, current and selected page, and the
 * locked, swipe and loaded flags. onCreateContent registers a back-stack listener and initializes
 * pages from the intent's "first_page" extra, and loadPages builds the pages through
 * addPageFragments. onResume sets up the pager, onSaveInstanceState saves pager state, and a
 * configuration change refreshes it. Views are looked up by id once and cached for the activity.
 */
package com.dorderio.core.activity;

import com.dorderio.menus.R;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorderio.core.base.ResourcesKt;
import com.dorderio.core.base.ScreenType;

import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.PagerFragmentAdapter;
import com.dorderio.core.fragment.ScreenFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

public abstract class PagerActivity extends ToolbarActivity implements Pager {
    /**
     * Read and written by the Pager defaults through isPageLocked and setPageLocked.
     */
    public boolean pageLocked;

    public HashMap viewCache;
    public boolean swipeEnabled;

    /**
     * Page fragments keyed by position; resetToolbar reads the one at currentPage, and
     * onOffsetChanged walks every entry.
     */
    public final SparseArray<ScreenFragment> screenFragments = new SparseArray<>();
    /**
     * Its size is the page count reported by getCount; the title, icon and tag lists beside it are
     * exposed through their own getters for the Pager defaults.
     */
    public final List<ScreenType> pages = new ArrayList<>();
    public boolean pagesLoaded;
    public final List<String> pageTitles = new ArrayList<>();
    public final List<Integer> pageTitleResIds = new ArrayList<>();
    public final List<Integer> pageIconResIds = new ArrayList<>();
    public final List<String> pageTags = new ArrayList<>();
    /**
     * updatePage sets both currentPage and selectedPage, while setCurrentPage and setSelectedPage
     * change each one alone.
     */
    public int currentPage;
    public int selectedPage;


    /** Set once the activity has come to the front: commands that wait for the started screen may run. */
    public boolean delayedCommand;

    /** Adds this screen's pages (as [add] calls); the pages of a pager built from its content. */
    public void addPageFragments() {
    }

    /** Adds [page] at the end of the pages. */
    public void add(ScreenType page) {
        Pager.DefaultImpls.addPage(this, page, 0, 0, 0, null, -1);
    }

    @Override
    public void loadPages() {
        // Pages come entirely from the addPageFragments override, so a subclass that does not
        // override it has no pages and getCount returns 0.
        addPageFragments();
    }

    /** Called with each page's fragment when the pager creates it (to hand it its arguments). */
    public void onPageFragmentCreated(int position, ScreenType page, ScreenFragment pageFragment) {
    }

    @Override
    public void setUpPage(int position, ScreenType page, ScreenFragment pageFragment) {
        // Forwards to the overridable hook so subclasses can hand each new fragment its arguments.
        onPageFragmentCreated(position, page, pageFragment);
    }

    /** Shows the page at [index]. */
    public void selectPage(int index) {
        Pager.DefaultImpls.selectPageIndex(this, index);
    }

    /** Remembers [position] as the page the user is on. */
    public void updatePage(int position) {
        currentPage = position;
        selectedPage = position;
    }

    /** Called when the back stack changed. */
    public void onBackStackChanged() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        delayedCommand = true;
    }

    @Override
    @CallSuper
    public void onCreateContent(Bundle savedInstanceState) {
        // Only subclasses that override hasTabLayout to return true get the flattened tab layout;
        // a null tab layout is skipped.
        if (this.hasTabLayout()) {
            TabLayout tabLayout = this.getTabLayout();
            if (tabLayout != null) {
                tabLayout.setElevation(0.0F);
            }
        }

        // The method reference forwards every back-stack change to onBackStackChanged, which does
        // nothing unless a subclass overrides it.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        // The -1 is ignored: initPages always takes the first page from the launching intent.
        this.initPages(savedInstanceState, -1);
    }

    @Override
    public boolean onPageVisibilityChanged(boolean visible) {
        return Pager.DefaultImpls.onPageVisibilityChanged(this, visible);
    }

    @Override
    public void applyToPage(int page, View pageContainer, View slidingOut, Function2<? super Pager, ? super View, Unit> callback) {
        // Ignores the page index and the sliding-out view and runs the callback on the page
        // container immediately.
        callback.invoke(this, pageContainer);
    }

    @Override
    public final SparseArray<ScreenFragment> getScreenFragments() {
        return this.screenFragments;
    }

    @Override
    public final List<ScreenType> getPages() {
        return this.pages;
    }

    @Override
    public void onPageScrolled(int position, float correctionOffset, int correctionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public final List<String> getPageTitles() {
        return this.pageTitles;
    }

    @Override
    public final List<Integer> getPageTitleResIds() {
        return this.pageTitleResIds;
    }

    @Override
    public final List<Integer> getPageIconResIds() {
        return this.pageIconResIds;
    }

    @Override
    public final List<String> getPageTags() {
        return this.pageTags;
    }

    @Override
    public final boolean isPageLocked() {
        return this.pageLocked;
    }

    @Override
    public final void setPageLocked(boolean pageLocked) {
        this.pageLocked = pageLocked;
    }


    @Override
    public final void addPage(ScreenType page, String title, int iconResId, int iconTintAttr, String tag, int paddingHorizontalResId) {
        Pager.DefaultImpls.addPage(this, page, title, iconResId, iconTintAttr, tag, paddingHorizontalResId);
    }

    @Override
    public final void addPageWithTitle(ScreenType pageScreen, int titleResId, int iconResId, int iconTintAttr, String tag, int paddingHorizontalResId) {
        Pager.DefaultImpls.addPageWithTitle(this, pageScreen, titleResId, iconResId, iconTintAttr, tag, paddingHorizontalResId);
    }

    @Override
    public final int getPageIndex(ScreenType page) {
        return Pager.DefaultImpls.getPageIndex(this, page);
    }

    @Override
    public int getTabMode() {
        return Pager.DefaultImpls.getTabMode(this);
    }

    @Override
    public void setTabLayoutVisibility(int visibility) {
        Pager.DefaultImpls.setTabLayoutVisibility(this, visibility);
    }

    @Override
    public void onPageSelected(int position) {
        Pager.DefaultImpls.onPageSelected(this, position);
    }

    @Override
    public void onPageFragmentAttached(int root, ScreenType pageScreen, ScreenFragment pageFragment) {
        Pager.DefaultImpls.onPageFragmentAttached(this, root, pageScreen, pageFragment);
    }

    @Override
    public void refreshPageState() {
        Pager.DefaultImpls.refreshPageState(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, after the superclass has resumed.
        Pager.DefaultImpls.initPager(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pager state is written after the superclass has saved its own state into the same
        // bundle.
        Pager.DefaultImpls.saveState(this, outState);
    }

    @Override
    public final void setCurrentPage(int value) {
        this.currentPage = value;
    }

    @Override
    public final int getCurrentPage() {
        return this.currentPage;
    }

    @Override
    public boolean isRestoringViewVertically() {
        return false;
    }

    @Override
    public void setSelectedPage(int value) {
        this.selectedPage = value;
    }

    @Override
    public int getSelectedPage() {
        return this.selectedPage;
    }

    @Override
    public final boolean isPagesLoaded() {
        return this.pagesLoaded;
    }

    @Override
    public final void setPagesLoaded(boolean pagesLoaded) {
        this.pagesLoaded = pagesLoaded;
    }

    @Override
    public final boolean isSwipeEnabled() {
        return this.swipeEnabled;
    }

    @Override
    public final void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    // The first page always comes from the launching intent
    @Override
    public final void initPages(Bundle savedInstanceState, int selectedPage) {
        // The selectedPage parameter is not used; the "first_page" intent extra is passed instead,
        // defaulting to -1 when the intent lacks it.
        Pager.DefaultImpls.initPages(this, savedInstanceState, this.getIntent().getIntExtra("first_page", -1));
    }

    @Override
    public boolean canSwipeBack() {
        // The superclass check runs first; the pager default is consulted only when that returns
        // false.
        return super.canSwipeBack() || Pager.DefaultImpls.canSwipeBack(this);
    }

    @Override
    public void refresh() {
        Pager.DefaultImpls.refresh(this);
    }

    @Override
    public ViewPager getViewPager() {
        // The layout chosen in getLayoutResId must contain a ViewPager with this id.
        return (ViewPager)this.findCachedViewById(R.id.vp);
    }

    @Override
    public TabLayout getTabLayout() {
        return (TabLayout)this.findCachedViewById(R.id.tl);
    }

    @Override
    public int getOffscreenPageLimit() {
        // Keeps one page on each side of the visible one alive.
        return 1;
    }

    @Override
    public int getTabBarHeight() {
        return Pager.DefaultImpls.getTabBarHeight(this);
    }

    @Override
    public int getStatusBarHeight() {
        return ResourcesKt.statusBarHeight(this);
    }

    @Override
    public PagerAdapter getPagerAdapter() {
        PagerAdapter adapter = this.getViewPager().getAdapter();
        // Fails with an exception when called before the ViewPager has an adapter, instead of
        // returning null.
        Intrinsics.checkNotNull(adapter);
        return adapter;
    }

    @Override
    public int getLayoutResId() {
        // With no tab layout, which is the default here, the plain pager layout is used. With
        // tabs, a fixed-tab pager gets the fixed layout and any other gets the scrolling one.
        return !this.hasTabLayout() ? R.layout.activity_pager : (Pager.DefaultImpls.isTabsFixed(this) ? R.layout.activity_tab_pager_fixed : R.layout.activity_tab_pager);
    }

    @Override
    public boolean isTabsFixed() {
        return Pager.DefaultImpls.isTabsFixed(this);
    }

    @Override
    public int getTabTextColor() {
        // Tab text uses the colour resolved from the iconInactive theme attribute.
        return ResourcesKt.colorFromAttr(this, R.attr.iconInactive);
    }

    @Override
    @CallSuper
    public void onVisibilityChanged(boolean visible, boolean animate) {
        Pager.DefaultImpls.onVisibilityChanged(this, visible, animate);
    }

    @Override
    public final void showPage(ScreenType page) {
        Pager.DefaultImpls.showPage(this, page);
    }

    @Override
    public int getCount() {
        // Counts the pages list, so three add calls in addPageFragments give a count of 3.
        return this.getPages().size();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Stores the app bar offset, then passes it to the current page's fragment and to every
        // fragment in screenFragments. The current fragment may get it twice if it is also in the
        // map.
        this.appBarOffset = verticalOffset;
        ScreenFragment currentFragment = this.getCurrentPageFragment();
        if (currentFragment != null) {
            currentFragment.onOffsetChanged(appBarLayout, verticalOffset);
        }

        SparseArray<ScreenFragment> fragments = this.screenFragments;
        int index = 0;
        int size = fragments.size();
        if (0 < size) {
            do {
                int i = index++;
                fragments.keyAt(i);
                fragments.valueAt(i).onOffsetChanged(appBarLayout, verticalOffset);
            } while(index < size);
        }

    }

    @Override
    public void resetToolbar() {
        super.resetToolbar();
        // Only without a toolbar override does the fragment at currentPage get to restore its
        // toolbar; a position with no fragment yet is skipped.
        if (this.toolbarOverride == null) {
            ScreenFragment fragment = this.screenFragments.get(this.currentPage);
            if (fragment != null) {
                fragment.onToolbarReset();
            }
        }
    }


    @Override
    public PagerAdapter createPagerAdapter() {
        // Builds the adapter around this activity so it can draw on the pager state held here.
        return new PagerFragmentAdapter(this);
    }

    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // The first lookup of an id searches the whole activity and caches the result; an id that
        // resolved to null is searched again on later calls.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Defaults to no tabs; overriding it changes both the layout and the tab setup in
     * onCreateContent.
     */
    public boolean hasTabLayout() {
        return false;
    }

    @Override
    public final ToolbarActivity getToolbarActivity() {
        return this;
    }

    @Override
    public final void onPagerStateChanged(boolean changed) {
    }

    @Override
    public final Fragment getCurrentFragment() {
        // Always null for this activity, and final, so subclasses cannot change it.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes page state after the superclass has applied the new configuration, for example
        // after a rotation.
        Pager.DefaultImpls.refreshPageState(this);
    }
}
