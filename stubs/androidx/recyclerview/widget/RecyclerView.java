// Stand-in for androidx.recyclerview (RecyclerView with Adapter, ViewHolder, LayoutManager, ItemDecoration,
// scroll and attach listeners, RecycledViewPool): a ViewGroup that creates and binds one ViewHolder per adapter
// item, lets its LayoutManager measure and place them, scrolls them, and rebinds on the adapter's notify calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** One holder per adapter position, in adapter order; their item views are this view's children. */
    final List<ViewHolder> holders = new ArrayList<>();
    final State state = new State();
    private final Recycler recycler = new Recycler();
    private final RecycledViewPool pool = new RecycledViewPool();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layout;
    private boolean fixedSize;
    private int scrollState = SCROLL_STATE_IDLE;
    private final int touchSlop;
    private float lastX, lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state.rv = this;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
            while (!holders.isEmpty()) detach(holders.remove(holders.size() - 1));
            this.adapter.onDetachedFromRecyclerView(this);
        }
        pool.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.views.add(this);
            adapter.onAttachedToRecyclerView(this);
        }
        if (layout != null) layout.scroll = 0;
        // Like the real widget, rows are made once the list is in a window (its first layout).
        unbound = !isAttachedToWindow();
        dataSetChanged();
    }

    /** The adapter was set before the list was in a window: its rows come with the first attach. */
    private boolean unbound;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (unbound) {
            unbound = false;
            dataSetChanged();
        }
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) this.layout.rv = null;
        this.layout = layout;
        if (layout != null) layout.rv = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only stored and returned. In the library a fixed size lets item changes skip a full
        // relayout, but nothing in this stub reads it, and every adapter change still calls
        // requestLayout.
        fixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return fixedSize;
    }

    public RecycledViewPool getRecycledViewPool() {
        return pool;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        attachListeners.add(listener);
    }

    /**
     * Returns the holder for any in-range position, whether or not it is on screen. The library
     * returns null for items that are not currently laid out.
     */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    public ViewHolder findContainingViewHolder(View view) {
        View child = view;
        ViewParent parent = view.getParent();
        while (parent != null && parent != this) {
            if (!(parent instanceof View)) return null;
            child = (View) parent;
            parent = child.getParent();
        }
        return parent == this ? getChildViewHolder(child) : null;
    }

    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).holder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void scrollToPosition(int position) {
        if (layout != null) layout.scrollToPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        if (layout != null) layout.smoothScrollToPosition(this, state, position);
    }

    /** Scrolls the items by the given distance along the layout manager's axis, as far as they reach. */
    @Override
    public void scrollBy(int x, int y) {
        if (layout == null) return;
        int consumed = layout.scrollMainBy(layout.isVertical() ? y : x);
        if (consumed != 0) {
            if (layout.isVertical()) dispatchScrolled(0, consumed);
            else dispatchScrolled(consumed, 0);
        }
    }

    /** Called after the items moved; subclasses may override. */
    public void onScrolled(int dx, int dy) {
    }

    /** Called when the scroll state changes; subclasses may override. */
    public void onScrollStateChanged(int state) {
    }

    void dispatchScrolled(int dx, int dy) {
        onScrolled(dx, dy);
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrolled(this, dx, dy);
        invalidate();
    }

    void setScrollState(int newState) {
        if (newState == scrollState) return;
        scrollState = newState;
        onScrollStateChanged(newState);
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrollStateChanged(this, newState);
    }

    /** Runs a smooth scroll at once: the target item moves to where the scroller's snap preference puts it. */
    void runSmoothScroll(SmoothScroller scroller) {
        // Unlike the library, which animates toward the target over many frames, this jumps there
        // in a single scrollBy call. It passes through SETTLING and back to IDLE before returning.
        if (layout == null || scroller.getTargetPosition() < 0 || scroller.getTargetPosition() >= holders.size()) return;
        setScrollState(SCROLL_STATE_SETTLING);
        int snap = scroller instanceof LinearSmoothScroller
                ? (layout.isVertical() ? ((LinearSmoothScroller) scroller).getVerticalSnapPreference()
                : ((LinearSmoothScroller) scroller).getHorizontalSnapPreference())
                : LinearSmoothScroller.SNAP_TO_ANY;
        int delta = layout.distanceToShow(scroller.getTargetPosition(), snap);
        scrollBy(layout.isVertical() ? 0 : delta, layout.isVertical() ? delta : 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    // ---- adapter changes ----

    void dataSetChanged() {
        if (unbound) return;
        while (!holders.isEmpty()) detach(holders.remove(holders.size() - 1));
        int count = adapter != null ? adapter.getItemCount() : 0;
        // Unlike the library, which creates and binds holders only for the items its layout
        // manager shows, this stub creates, binds and adds a child view for every adapter item. A
        // large adapter therefore means as many live views.
        for (int i = 0; i < count; i++) insertHolder(i);
        changed();
    }

    void itemRangeInserted(int start, int count) {
        if (unbound) return;
        if (start < 0 || start > holders.size() || holders.size() + count != adapter.getItemCount()) {
            dataSetChanged();
            return;
        }
        for (int i = start; i < start + count; i++) insertHolder(i);
        changed();
    }

    void itemRangeRemoved(int start, int count) {
        if (unbound) return;
        if (start < 0 || start + count > holders.size() || holders.size() - count != adapter.getItemCount()) {
            dataSetChanged();
            return;
        }
        for (int i = 0; i < count; i++) detach(holders.remove(start));
        changed();
    }

    void itemRangeChanged(int start, int count) {
        if (unbound) return;
        if (holders.size() != adapter.getItemCount()) {
            dataSetChanged();
            return;
        }
        for (int i = Math.max(0, start); i < Math.min(holders.size(), start + count); i++) {
            ViewHolder holder = holders.get(i);
            if (adapter.getItemViewType(i) == holder.viewType) {
                bind(holder, i);
            } else {
                detach(holders.remove(i));
                insertHolder(i);
            }
        }
        changed();
    }

    void itemMoved(int from, int to) {
        if (unbound) return;
        if (from < 0 || to < 0 || from >= holders.size() || to >= holders.size()) {
            dataSetChanged();
            return;
        }
        ViewHolder holder = holders.remove(from);
        holders.add(to, holder);
        removeView(holder.itemView);
        addView(holder.itemView, to);
        changed();
    }

    private void changed() {
        for (int i = 0; i < holders.size(); i++) holders.get(i).position = i;
        requestLayout();
        invalidate();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void insertHolder(int position) {
        int type = adapter.getItemViewType(position);
        ViewHolder holder = pool.take(type);
        if (holder == null) {
            holder = ((Adapter) adapter).onCreateViewHolder(this, type);
            holder.viewType = type;
        }
        holder.owner = this;
        holders.add(position, holder);
        bind(holder, position);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        LayoutParams rlp = lp == null ? generateDefaultLayoutParams()
                : lp instanceof LayoutParams ? (LayoutParams) lp : generateLayoutParams(lp);
        rlp.holder = holder;
        addView(holder.itemView, position, rlp);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) l.onChildViewAttachedToWindow(holder.itemView);
    }

    /**
     * Binding always passes an empty payload list, since no notify call in this stub carries
     * payloads. The library forwards the payloads given to notifyItemChanged(position, payload).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bind(ViewHolder holder, int position) {
        holder.position = position;
        holder.itemId = adapter.hasStableIds() ? adapter.getItemId(position) : NO_ID;
        ((Adapter) adapter).onBindViewHolder(holder, position, Collections.emptyList());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void detach(ViewHolder holder) {
        removeView(holder.itemView);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) l.onChildViewDetachedFromWindow(holder.itemView);
        if (adapter != null) ((Adapter) adapter).onViewRecycled(holder);
        holder.owner = null;
        holder.position = NO_POSITION;
        pool.put(holder);
    }

    // ---- measuring, layout, drawing, touch ----

    Rect decorInsets(View child) {
        Rect total = new Rect(), one = new Rect();
        for (ItemDecoration d : decorations) {
            one.setEmpty();
            d.getItemOffsets(one, child, this, state);
            total.left += one.left;
            total.top += one.top;
            total.right += one.right;
            total.bottom += one.bottom;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layout == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        layout.measureItems(widthSpec, heightSpec);
        int w = layout.contentWidth + getPaddingLeft() + getPaddingRight();
        int h = layout.contentHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout != null) layout.onLayoutChildren(recycler, state);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration d : decorations) d.onDraw(c, this, state);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration d : decorations) d.onDrawOver(c, this, state);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return layout != null && layout.isVertical() ? layout.contentHeight : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return layout != null && layout.isVertical() ? layout.scrollOffsetFromStart() : 0;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return layout != null && layout.isVertical() ? layout.viewport() : super.computeVerticalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return layout != null && !layout.isVertical() ? layout.contentWidth : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return layout != null && !layout.isVertical() ? layout.scrollOffsetFromStart() : 0;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return layout != null && !layout.isVertical() ? layout.viewport() : super.computeHorizontalScrollExtent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return drag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        drag(e);
        return layout != null;
    }

    /** Follows a finger drag along the layout manager's axis; true while a drag is under way. */
    private boolean drag(MotionEvent e) {
        if (layout == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                int d = (int) (layout.isVertical() ? lastY - e.getY() : lastX - e.getX());
                if (!dragging) {
                    if (Math.abs(d) <= touchSlop) return false;
                    dragging = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                lastX = e.getX();
                lastY = e.getY();
                scrollBy(d, d);
                return true;
            // Lifting the finger stops the scroll with no fling. The library would use the release
            // velocity to keep the list moving in SETTLING state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging;
                dragging = false;
                if (was) setScrollState(SCROLL_STATE_IDLE);
                return was;
            default:
                return dragging;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    // ---- nested types ----

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> views = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            stableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return stableIds;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final void notifyDataSetChanged() {
            // Each notify call updates every attached list immediately. The library instead
            // records the change and applies it on its next layout pass.
            for (RecyclerView rv : new ArrayList<>(views)) rv.dataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView rv : new ArrayList<>(views)) rv.itemRangeChanged(positionStart, itemCount);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (RecyclerView rv : new ArrayList<>(views)) rv.itemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (RecyclerView rv : new ArrayList<>(views)) rv.itemRangeRemoved(positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (RecyclerView rv : new ArrayList<>(views)) rv.itemMoved(fromPosition, toPosition);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;
        long itemId = NO_ID;
        RecyclerView owner;
        /** Set by the layout manager, in content coordinates along the main and cross axes. */
        int start, end, main, cross;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** The holder's position in the adapter, or NO_POSITION once it is no longer shown. */
        public final int getAdapterPosition() {
            return owner != null ? position : NO_POSITION;
        }

        public final int getBindingAdapterPosition() {
            return getAdapterPosition();
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }

        public final long getItemId() {
            return itemId;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{position=" + position + " type=" + viewType + "}";
        }
    }

    /**
     * Places the items. Subclasses (LinearLayoutManager, GridLayoutManager) set the geometry through the
     * package's measureItems/placeItems; the scroll offset along the main axis is kept here.
     */
    public abstract static class LayoutManager {
        RecyclerView rv;
        int contentWidth, contentHeight;
        /** Scrolled distance along the main axis (negative for a reversed layout). */
        int scroll;

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public void scrollToPosition(int position) {
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            if (rv != null) rv.runSmoothScroll(smoothScroller);
        }

        public boolean canScrollVertically() {
            return false;
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public int getItemCount() {
            return rv != null ? rv.holders.size() : 0;
        }

        public int getChildCount() {
            // Counts the view of every item, since all of them are children here. In the library
            // this is only the views currently laid out.
            return rv != null ? rv.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return rv != null ? rv.getChildAt(index) : null;
        }

        boolean isVertical() {
            return canScrollVertically() || !canScrollHorizontally();
        }

        void measureItems(int widthSpec, int heightSpec) {
            contentWidth = contentHeight = 0;
        }

        int viewport() {
            if (rv == null) return 0;
            return isVertical() ? rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom()
                    : rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
        }

        int scrollOffsetFromStart() {
            return scroll;
        }

        /** Moves the items by up to delta along the main axis; returns the distance moved. */
        int scrollMainBy(int delta) {
            return 0;
        }

        /** Distance to scroll so that the item at position shows as the snap preference says. */
        int distanceToShow(int position, int snap) {
            return 0;
        }
    }

    public abstract static class SmoothScroller {
        private int targetPosition = NO_POSITION;

        public void setTargetPosition(int targetPosition) {
            this.targetPosition = targetPosition;
        }

        public int getTargetPosition() {
            return targetPosition;
        }
    }

    public static class State {
        RecyclerView rv;

        public int getItemCount() {
            return rv != null && rv.adapter != null ? rv.adapter.getItemCount() : 0;
        }
    }

    /**
     * Empty in this stub. The library's Recycler hands out views by position and keeps scrapped
     * holders for reuse.
     */
    public final class Recycler {
    }

    public static class RecycledViewPool {
        private final SparseArray<List<ViewHolder>> scrap = new SparseArray<>();
        private final SparseIntArray max = new SparseIntArray();

        public void setMaxRecycledViews(int viewType, int max) {
            this.max.put(viewType, max);
            List<ViewHolder> list = scrap.get(viewType);
            while (list != null && list.size() > max) list.remove(list.size() - 1);
        }

        public void clear() {
            scrap.clear();
        }

        void put(ViewHolder holder) {
            List<ViewHolder> list = scrap.get(holder.viewType);
            if (list == null) scrap.put(holder.viewType, list = new ArrayList<>());
            if (list.size() < max.get(holder.viewType, 5)) list.add(holder);
        }

        ViewHolder take(int viewType) {
            List<ViewHolder> list = scrap.get(viewType);
            return list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder holder;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

    }
}
