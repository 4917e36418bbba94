/*
 * Runs an activity whose whole screen is one RecyclerView list, by forwarding almost every
 * Recycler interface call to the shared Recycler.DefaultImpls code and passing itself in as the
 * recycler. The class keeps the state that this shared code reads and writes through getters and
 * setters: the backing item list, loading and refresh-pending flags, the scroll listener, the span
 * lookup, the smooth scroller and a saved position. Lifecycle callbacks feed the shared code in a
 * set order, and onCreateView (or boot) must run before the list is used. Row holders are inner
 * classes, so each one binds through this activity's items and margins.
 */
package com.dorderio.core.activity;

import com.dorderio.menus.R;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Dimension;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorderio.core.base.ResourcesKt;

import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.view.Button;
import com.squareup.picasso.RequestCreator;
import com.google.android.material.snackbar.Snackbar;

import com.dorderio.core.base.recycler.EmptyStateHandler;
import com.dorderio.core.base.recycler.RecyclerAdapter;
import com.dorderio.core.base.recycler.RecyclerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Subclasses choose the row type T and normally override createViewHolder, since the default gives
 * every view type an empty-state holder.
 */
public abstract class RecyclerActivity<T> extends ToolbarActivity implements Recycler<T> {
    /**
     * Null until setSmoothScroller runs; getSmoothScroller throws while it is unset.
     */
    public RecyclerView.SmoothScroller smoothScroller;
    public GridLayoutManager.SpanSizeLookup spanSizeLookup;
    /**
     * Read and written only through isLoadingData and setLoadingData; nothing here sets it by
     * itself.
     */
    public boolean loadingData;
    public boolean refreshPending;
    public RecyclerView.OnScrollListener scrollListener;
    /**
     * Maps view ids to views for findCachedViewById; it is created on first lookup.
     */
    public HashMap viewCache;
    /**
     * The live backing list: getItems returns this same object, so changes made through it skip
     * any adapter notification.
     */
    public final List<T> _items = new ArrayList<>();
    /**
     * Starts at RecyclerView.NO_POSITION, meaning no position is held until setPosition runs.
     */
    public int position = RecyclerView.NO_POSITION;

    @Override
    public <C> void loadImage(String url, ImageView target, View view, Object tag, C extra,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification, Function2<? super C, ? super Boolean, Unit> onResult) {
        Recycler.DefaultImpls.loadImage(this, url, target, view, tag, extra, modification, onResult);
    }

    @Override
    public void notifyAdapterItemRangeChanged(int from, int to) {
        Recycler.DefaultImpls.notifyAdapterItemRangeChanged(this, from, to);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() { return (SwipeRefreshLayout) findCachedViewById(R.id.srl); }

    @Override
    public void setMaxRecycledViews(int viewType, int max) {
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    @Override
    public void withRecyclerView(Function1<? super RecyclerView, Unit> action) {
        Recycler.DefaultImpls.withRecyclerView(this, action);
    }

    @Override
    public void setItems(Collection<? extends T> items) {
        Recycler.DefaultImpls.setItems(this, items);
    }

    @Override
    public boolean needsRefresh(String dataKey) {
        return Recycler.DefaultImpls.needsRefresh(this, dataKey);
    }

    @Override
    public int getSpanSize(int viewType) { return Recycler.DefaultImpls.getSpanSize(this, viewType); }

    @Override
    public final void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    @Override
    public final int getDataPosition(int adapterPosition) {
        // Strips leading rows from an adapter position; with 2 leading rows and a placeholder,
        // adapter position 5 gives 5 - 2 - 1 = 2.
        return adapterPosition - getLeadingCount() - (hasLeadingPlaceholder() ? 1 : 0);
    }

    @Override
    public void notifyAdapterItemChanged(int adapterPosition) {
        Recycler.DefaultImpls.notifyAdapterItemChanged(this, adapterPosition);
    }

    @Override
    public int getLayoutResId() { return getRecyclerViewLayoutId() != 0 ? getRecyclerViewLayoutId() : !hasRefreshButton() ? R.layout.activity_list : R.layout.activity_list_with_refresh_button; }

    @Override
    public final LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        Recycler.DefaultImpls.setAdapter(this, adapter);
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        Recycler.DefaultImpls.setLayoutManager(this, manager);
    }

    @Override
    public final boolean isEmptyViewShown() {
        return Recycler.DefaultImpls.isEmptyViewShown(this);
    }

    @Override
    public final void setSmoothScroller(RecyclerView.SmoothScroller scroller) { smoothScroller = scroller; }

    @Override
    public int getColumnCount() { return Recycler.DefaultImpls.getColumnCount(this); }

    @Override
    public final int getAdapterPosition(int dataPosition) {
        // Exact inverse of getDataPosition: data position 2 with 2 leading rows and a placeholder
        // becomes 2 + 2 + 1 = 5.
        int shifted = getLeadingCount() + dataPosition;
        return (hasLeadingPlaceholder() ? 1 : 0) + shifted;
    }

    @Override
    public void initRecycler() {
        Recycler.DefaultImpls.initRecycler(this);
    }

    @Override
    public void loadItemImageResource(int resId, ImageView target, Object tag,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification,
            Function2<? super Recycler<T>, ? super Boolean, Unit> onResult) {
        Recycler.DefaultImpls.loadItemImageResource(this, resId, target, tag, modification, onResult);
    }

    @Override
    public View getContentView() { return container != null ? container : getRecyclerView(); }

    @Override
    public RecyclerView getRecyclerView() { return (RecyclerView) findCachedViewById(R.id.rv); }

    @Override
    public final boolean isLoadingData() {
        return loadingData;
    }

    @Override
    public int getItemMargin() {
        return Recycler.DefaultImpls.getItemMargin(this);
    }

    @Override
    public final void refresh() {
        Recycler.DefaultImpls.refresh(this);
    }

    @Override
    public void notifyAdapterItemInserted(int adapterPosition) {
        Recycler.DefaultImpls.notifyAdapterItemInserted(this, adapterPosition);
    }

    @Override
    public void scrollToPosition(int dataPosition, Integer offset) {
        Recycler.DefaultImpls.scrollToPosition(this, dataPosition, offset);
    }

    @Override
    public RecyclerViewHolder createViewHolder(View v, int viewType) {
        return new EmptyHolder(v);
    }

    @Override
    public int getItemWidth(int viewType) {
        // Every view type gets the full display width, whatever the column count.
        return ResourcesKt.getDisplayWidth(this);
    }

    @Override
    public final RecyclerView.SmoothScroller getSmoothScroller() {
        RecyclerView.SmoothScroller scroller = smoothScroller;
        if (scroller == null) {
            // With no scroller set, this throws Kotlin's UninitializedPropertyAccessException
            // instead of returning null.
            Intrinsics.throwUninitializedPropertyAccessException("scroller");
        }
        return scroller;
    }

    @Override
    public int getItemPadding() {
        return Recycler.DefaultImpls.getItemPadding(this);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        Recycler.DefaultImpls.setRefreshing(this, refreshing);
    }

    /**
     * Overrides have to call this, because the shared view creation and the recycler setup happen
     * only here or in boot.
     */
    @CallSuper
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        Recycler.DefaultImpls.onCreateView(this, savedInstanceState);
        // Setup comes after view creation because it works on the views that view creation
        // prepared.
        Recycler.DefaultImpls.setupRecycler(this);
    }

    @Override
    public void loadItemImage(String url, ImageView target, Object tag,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification,
            Function2<? super Recycler<T>, ? super Boolean, Unit> onResult) {
        Recycler.DefaultImpls.loadItemImage(this, url, target, tag, modification, onResult);
    }

    @Override
    public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() { return spanSizeLookup; }

    /**
     * Returns Kotlin's shared empty list under an unchecked cast; it cannot be changed, so
     * subclasses that have footers return their own list.
     */
    @Override
    public List<T> getFooterItems() { return (List<T>) (List<?>) EmptyList.INSTANCE; }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() { return Recycler.DefaultImpls.createLayoutManager(this); }

    @Override
    public void notifyItemMoved(int fromDataPosition, int toDataPosition) {
        // Both data positions are shifted by the same leading rows before the adapter is told
        // about the move.
        notifyAdapterItemMoved(getAdapterPosition(fromDataPosition), getAdapterPosition(toDataPosition));
    }

    @Override
    public void add(int dataPosition, T item) {
        Recycler.DefaultImpls.add(this, dataPosition, item);
    }

    @Override
    public boolean isRefreshing() { return Recycler.DefaultImpls.isRefreshing(this); }

    @Override
    public void cancelImageLoad(ImageView target) {
        Recycler.DefaultImpls.cancelImageLoad(this, target);
    }

    @Override
    public int getEmptyLayoutResId() {
        return R.layout.item_empty;
    }

    @Override
    public final void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) { this.spanSizeLookup = spanSizeLookup; }

    @Override
    public int getVisibleThreshold() {
        return Recycler.DefaultImpls.getVisibleThreshold(this);
    }

    @Override
    public final RecyclerView.OnScrollListener getScrollListener() { return scrollListener; }

    @Override
    public void fixOutOfBoundsViewMargin(View view) {
        Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view);
    }

    public void fixOutOfBoundsViewMarginFor(View v) {
        Recycler.DefaultImpls.fixOutOfBoundsViewMarginFor(this, v);
    }

    @Override
    public void setRefreshTime(String dataKey, long time) {
        Recycler.DefaultImpls.setRefreshTime(this, dataKey, time);
    }

    @Override
    public RecyclerController<?> createController() {
        return new RecyclerController<>(this);
    }

    @Override
    public final void setScrollListener(RecyclerView.OnScrollListener scrollListener) { this.scrollListener = scrollListener; }

    @Override
    @StringRes
    public int getNoResultsResId() {
        return R.string.no_results;
    }

    @Override
    public boolean isEmpty() {
        // Looks only at the backing items, so header, footer or placeholder rows never make the
        // list count as non-empty.
        return getItems().isEmpty();
    }

    @Override
    public void notifyAdapterItemRemoved(int adapterPosition) {
        Recycler.DefaultImpls.notifyAdapterItemRemoved(this, adapterPosition);
    }

    @Override
    public final void scrollToTop() {
        Recycler.DefaultImpls.scrollToTop(this);
    }

    @Override
    public RecyclerView.Adapter<?> getAdapter() {
        return Recycler.DefaultImpls.getAdapter(this);
    }

    @Override
    public void showView(View view, boolean show) {
        Recycler.DefaultImpls.showView(this, view, show);
    }

    @Override
    public void onItemClick(View v, int dataPosition) {
    }

    @Override
    public long getRefreshTime(String dataKey) {
        return Recycler.DefaultImpls.getRefreshTime(this, dataKey);
    }

    @Override
    public final void setLoadingData(boolean loadingData) {
        this.loadingData = loadingData;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The base activity handles the new configuration before the shared recycler code reacts
        // to it.
        super.onConfigurationChanged(newConfig);
        Recycler.DefaultImpls.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onDestroy() {
        // The recycler is reset and its destroy hook runs while the activity is still alive,
        // before the base class destroys it.
        Recycler.DefaultImpls.resetRecycler(this, true);
        Recycler.DefaultImpls.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The recycler pauses before the base activity does, and onResume below uses the reverse
        // order, so the recycler resumes after it.
        Recycler.DefaultImpls.onPause(this);
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh gesture goes through the same refresh path as a programmatic refresh.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        Recycler.DefaultImpls.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The recycler's state is added after the base activity has written its own into the
        // bundle.
        Recycler.DefaultImpls.onSaveInstanceState(this, outState);
    }

    @Override
    public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() { return new RecyclerAdapter<>(this); }

    @Override
    public void onItemsLoaded() {
        Recycler.DefaultImpls.onItemsLoaded(this);
    }

    @Override
    public <C> void loadImageResource(int resId, ImageView target, View view, Object tag, C extra,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification, Function2<? super C, ? super Boolean, Unit> onResult) {
        // Passes null for the extra view argument, so the view given by the caller is not
        // forwarded.
        Recycler.DefaultImpls.loadImageResource(this, resId, target, null, tag, extra, modification, onResult);
    }

    @Override
    public void onToolbarChanged() {
        super.onToolbarChanged();
        RecyclerView.OnScrollListener listener = this.scrollListener;
        if (listener != null) {
            // Lets the listener re-apply its state without an actual scroll
            listener.onScrolled(getRecyclerView(), 0, 0);
        }
    }

    @Override
    public <C> void loadImageInto(String url, ImageView target, Object tag, C extra,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification, Function2<? super C, ? super Boolean, Unit> onResult) {
        Recycler.DefaultImpls.loadImageInto(this, url, target, tag, extra, modification, onResult);
    }

    @Override
    public T remove(int dataPosition) {
        return Recycler.DefaultImpls.remove(this, dataPosition);
    }

    @Override
    public List<T> removeAll(Function1<? super T, Boolean> predicate) {
        return Recycler.DefaultImpls.removeAll(this, predicate);
    }

    @Override
    public final List<T> getItems() { return _items; }

    @Override
    public void showEmptyView(boolean show) {
        Recycler.DefaultImpls.showEmptyView(this, show);
    }

    @Override
    public T set(int dataPosition, T item) {
        // List.set throws for a position outside the items, and in that case no change is
        // notified.
        T previous = getItems().set(dataPosition, item);
        // The data position is changed into an adapter position before the row is redrawn.
        notifyItemChanged(dataPosition);
        return previous;
    }

    @Override
    public View getRefreshButton() { return (Button) findCachedViewById(R.id.bRefresh); }

    @Override
    public void addItems(int dataPosition, Collection<? extends T> items) {
        Recycler.DefaultImpls.addItems(this, dataPosition, items);
    }

    public void refreshItem(T item) {
        // The item is found by equals, and an item missing from the list gives index -1, which is
        // passed on as it is.
        notifyItemChanged(_items.indexOf(item));
    }

    @Override
    public void notifyItemChanged(int dataPosition) {
        notifyAdapterItemChanged(getAdapterPosition(dataPosition));
    }

    @Override
    public final void updateEmptyView() {
        Recycler.DefaultImpls.updateEmptyView(this);
    }

    @Override
    public boolean shouldAnimateChanges() {
        return Recycler.DefaultImpls.shouldAnimateChanges(this);
    }

    @Override
    public final boolean isRefreshPending() {
        return refreshPending;
    }

    public void notifyAdapterItemMoved(int from, int to) {
        Recycler.DefaultImpls.notifyAdapterItemMoved(this, from, to);
    }

    @Override
    public final int getPosition() { return position; }

    @Override
    public <C> void loadImageAt(int resId, ImageView target, Object tag, C extra,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification, Function2<? super C, ? super Boolean, Unit> onResult) {
        Recycler.DefaultImpls.loadImageAt(this, resId, target, tag, extra, modification, onResult);
    }

    @Override
    public final void setPosition(int position) { this.position = position; }

    @Override
    public <C> void loadImageWithKey(String url, ImageView target, View view, long id, Object tag, C extra,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification, Function2<? super C, ? super Boolean, Unit> onResult) {
        // As in loadImageResource, the given view is dropped and null goes to the shared loader.
        Recycler.DefaultImpls.loadImageWithKey(this, url, target, null, id, tag, extra, modification, onResult);
    }

    public boolean updateItem(T item, Function1<? super T, Boolean> predicate) {
        return Recycler.DefaultImpls.updateItem(this, item, predicate);
    }

    @Override
    public int getScrollOffset() {
        return Recycler.DefaultImpls.getScrollOffset(this);
    }

    @Override
    public <C> void loadImageFromFile(File file, ImageView target, View view, Object tag, C extra,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modification, Function2<? super C, ? super Boolean, Unit> onResult) {
        Recycler.DefaultImpls.loadImageFromFile(this, file, target, null, tag, extra, modification, onResult);
    }

    @Override
    public void onItemLongClick(View v, int dataPosition) {
    }

    @Override
    public String getDataKey() {
        // The simple class name is the key, so every instance of one screen class shares the same
        // refresh time in needsRefresh, getRefreshTime and setRefreshTime.
        return getClass().getSimpleName();
    }

    @Override
    public boolean isItemSelected(int dataPosition) {
        // The lookup throws for a position outside the items; for any other position the answer is
        // false.
        getItems().get(dataPosition);
        return false;
    }

    @Override
    public boolean hasLeadingPlaceholder() {
        return Recycler.DefaultImpls.hasLeadingPlaceholder(this);
    }

    @Override
    public T remove(T item) {
        // Removes by equals; an item that is not in the list turns into position -1 for the
        // removal.
        return remove(getItems().indexOf(item));
    }

    @Override
    public boolean isDragEnabled() { return false; }

    @Override
    public boolean hasRefreshButton() {
        return false;
    }

    @Override
    public ToolbarActivity getToolbarActivity() { return this; }

    @Override
    @Dimension
    public int getBottomMargin() { return 0; }

    @Override
    public boolean isLoadMoreEnabled() { return false; }

    @Override
    public int getItemHeight(int viewType) {
        return -2;
    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    /**
     * The refresh time is ignored here and cannot be changed, because the method is final.
     */
    @Override
    public final void onDataRefreshed(long time) {}

    @Override
    public int getTopOffset() {
        return 0;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public boolean isSelectable(T item) {
        return false;
    }

    @Override
    public boolean isFooter(int dataPosition) {
        return false;
    }

    @Override
    public int getColumnSpan() { return 1; }

    @Override
    public float getItemElevation(View itemView) { return 0; }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public int getViewTypeOffset(int dataPosition) { return -1; }

    @Override
    public int getEmptyViewType() {
        return -4;
    }

    @Override
    public String getItemTitle(int dataPosition) { return null; }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public boolean isReversed() {
        return false;
    }

    /**
     * Always null, since an activity hosts the list itself rather than a fragment.
     */
    @Override
    public final Fragment getFragment() { return null; }

    @Override
    public int getItemViewType(int dataPosition) { return 0; }

    @Override
    public boolean isSwipeEnabled() { return true; }

    @Override
    public boolean isHorizontal() {
        return false;
    }

    @Override
    public boolean hasFixedSize() {
        return true;
    }

    // Looks views up by id once and caches them
    public View findCachedViewById(int i) {
        // The cache is built lazily, so the first lookup can happen before any other setup.
        if (this.viewCache == null) this.viewCache = new HashMap();

        View view = (View) this.viewCache.get(Integer.valueOf(i));

        // A null result is stored as null and looks the same as a missing entry, so ids that are
        // not in the layout are searched again on every call.
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }

        return view;
    }

    @Override
    public String getEmptyMessage() {
        return "";
    }

    @Override
    public boolean isFullSpan(int dataPosition) {
        return false;
    }

    /** Shows the list's default rows ({@link #defaultItems}) again, after a search say. */
    public void showItems() { showItems(defaultItems()); }

    /** Shows exactly these rows (a search result, say). */
    public void showItems(List<? extends T> items) { setItems(items); updateEmptyView(); }

    /** The rows shown without a search; by default what the list holds. */
    public List<T> defaultItems() { return new ArrayList<>(getItems()); }

    /** Whether the user may change the list's rows now (not while the screen closes). */
    public boolean getCanModify() { return !isFinishing(); }

    /**
     * The value comes from getMenuRes, and getMenuResId below returns the same value.
     */
    public int getMenuId() { return getMenuRes(); }

    @Override
    public int getMenuResId() { return getMenuId(); }

    /**
     * Does nothing when there is no toolbar.
     */
    public void setSubtitle(CharSequence subtitle) { if (getToolbar() != null) getToolbar().setSubtitle(subtitle); }

    /** Shows text on the list for a Snackbar duration, on a background colour; the action only dismisses it. */
    public Snackbar showSnackbar(CharSequence text, int duration, int color, CharSequence action) {
        // The Snackbar is tied to the list view, which must already be in the layout.
        Snackbar bar = Snackbar.make(getRecyclerView(), text, duration);
        bar.getView().setBackgroundColor(color);
        // Without an action text no button is shown; with one, the only thing the button does is
        // close the bar.
        if (action != null) bar.setAction(action, v -> bar.dismiss());
        bar.show();
        return bar;
    }

    public Snackbar showSnackbar(@StringRes int textRes, int duration, int color, @StringRes int actionRes) {
        // Both ids are resolved with getString, so actionRes must be a real string resource, and
        // the bar always gets an action button.
        return showSnackbar(getString(textRes), duration, color, getString(actionRes));
    }

    /** A screen's own layout holding the list (0: the shared list layout). */
    public int getRecyclerViewLayoutId() { return 0; }

    public boolean isFilterEnabled() { return false; }

    /**
     * Same result as getAdapterPosition; for example, data position 0 with one leading row and no
     * placeholder gives 1.
     */
    public final int toAdapterPosition(int dataPosition) { return getAdapterPosition(dataPosition); }

    /** The shared view setup of onCreateView, for screens that replace onCreateView. */
    public final void boot(Bundle savedInstanceState) {
        Recycler.DefaultImpls.onCreateView(this, savedInstanceState);
        // Exactly the two steps of onCreateView, in the same order, but final, so subclasses
        // cannot change them.
        Recycler.DefaultImpls.setupRecycler(this);
    }

    /** A clickable row that knows the list position it is bound to. */
    public class ItemViewHolder extends BaseHolder {
        /**
         * Ordinary rows never span all columns.
         */
        public ItemViewHolder(View itemView) { super(itemView, false); }

        /** The bound row's position while it is within the list, else null. */
        public Integer validListPosition() {
            // For example, with 3 items a bound position of 3 or -1 gives null, and 0 to 2 are
            // returned as they are.
            int p = getBoundPosition();
            return p >= 0 && p < getItems().size() ? p : null;
        }

        /**
         * Unlike validListPosition, this returns the bound position without checking it against
         * the items.
         */
        public int listPosition() { return getBoundPosition(); }
    }

    /**
     * Inner class, so each holder is tied to this activity as its recycler.
     */
    public abstract class BaseHolder extends RecyclerViewHolder<T> {
        public BaseHolder(View itemView) { this(itemView, false); }
        public BaseHolder(View itemView, boolean fullSpan) {
            super(RecyclerActivity.this, itemView, fullSpan);
        }

        // Default-argument form: bit 2 of the mask makes fullSpan default to false
        public BaseHolder(View itemView, boolean fullSpan, int mask) {
            // Mask 2 with fullSpan true gives false, while mask 0 keeps the value that was passed
            // in.
            super(RecyclerActivity.this, itemView, (mask & 2) != 0 ? false : fullSpan);
        }

        /** The row now shows [item]: work pending for the item shown before is dropped. */
        public void rescheduleItem(int position, T item) { }
    }

    public abstract class MarginHolder extends BaseHolder {
        public MarginHolder(View itemView) {
            super(itemView, false);
            // The margin fix runs once, when the holder is built, not on every bind.
            RecyclerActivity.this.fixOutOfBoundsViewMargin(itemView);
        }

        @Override
        public void bind(int position, T item) { }
    }

    public class EmptyHolder extends MarginHolder implements EmptyStateHandler {
        public final TextView tvEmpty;

        public EmptyHolder(View v) {
            super(v);
            View findViewById = v.findViewById(R.id.tvEmpty);
            // The row layout must contain a TextView with id tvEmpty, or later calls on it fail.
            tvEmpty = (TextView) findViewById;
        }

        @Override
        public void bindEmptyView(int position) {
            // The position is not used; the shared empty-state code decides what to show.
            EmptyStateHandler.DefaultImpls.bindEmptyView(this);
        }

        @Override
        public void clear() {
            // Clearing empties the message text only.
            getTvEmpty().setText(null);
        }

        @Override
        public void updateEmptyText() {
            EmptyStateHandler.DefaultImpls.updateEmptyText(this);
        }

        @Override
        public TextView getTvEmpty() { return tvEmpty; }

        @Override
        public void bind(int position, T item) { }
    }
}
