// Stand-in for androidx.recyclerview (LinearLayoutManager): stacks a RecyclerView's items in a vertical or
// horizontal line (GridLayoutManager: in lines of spans), optionally reversed, scrolls them and tells which
// positions are visible.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int orientation;
    private final boolean reverse;
    private int contentMain;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int pendingOffset;
    private boolean pendingAlign;
    private int lastFirst = RecyclerView.NO_POSITION, lastLast = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
        this.reverse = reverseLayout;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        if (orientation == this.orientation) return;
        // Any int is accepted here; androidx throws IllegalArgumentException for values other than
        // HORIZONTAL and VERTICAL.
        this.orientation = orientation;
        scroll = 0;
        if (rv != null) rv.requestLayout();
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Both arguments are ignored here; items come from rv.holders as measured by measureItems,
        // whereas androidx fills its views from the Recycler.
        placeItems();
    }

    /** Scrolls as little as needed to show the item at position. */
    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        pendingAlign = false;
        if (rv != null) rv.requestLayout();
    }

    /** Scrolls so that the item at position starts offset pixels from the start of the list. */
    public void scrollToPositionWithOffset(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        pendingAlign = true;
        if (rv != null) rv.requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    int spanCount() {
        return 1;
    }

    int spanSize(int position) {
        return 1;
    }

    private int findVisible(boolean first, boolean completely) {
        if (rv == null) return RecyclerView.NO_POSITION;
        int vp = viewport(), found = RecyclerView.NO_POSITION;
        for (int i = 0; i < rv.holders.size(); i++) {
            RecyclerView.ViewHolder h = rv.holders.get(i);
            if (h.itemView.getVisibility() == View.GONE) continue;
            int s = screenStart(h), e = s + h.end - h.start;
            boolean visible = completely ? s >= 0 && e <= vp : e > s ? e > 0 && s < vp : s >= 0 && s < vp;
            if (visible) {
                found = i;
                if (first) break;
            }
        }
        return found;
    }

    /** Start of the item's decorated bounds relative to the start of the viewport. */
    private int screenStart(RecyclerView.ViewHolder h) {
        return reverse ? viewport() - h.end + scroll : h.start - scroll;
    }

    private int maxScroll() {
        return Math.max(0, contentMain - viewport());
    }

    @Override
    int scrollOffsetFromStart() {
        return reverse ? maxScroll() - scroll : scroll;
    }

    @Override
    int scrollMainBy(int delta) {
        if (rv == null) return 0;
        int wanted = Math.max(0, Math.min(maxScroll(), scroll + (reverse ? -delta : delta)));
        int moved = wanted - scroll;
        if (moved == 0) return 0;
        scroll = wanted;
        int shift = reverse ? moved : -moved;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (orientation == VERTICAL) rv.getChildAt(i).offsetTopAndBottom(shift);
            else rv.getChildAt(i).offsetLeftAndRight(shift);
        }
        return reverse ? -moved : moved;
    }

    @Override
    int distanceToShow(int position, int snap) {
        RecyclerView.ViewHolder h = rv.holders.get(position);
        int s = screenStart(h), e = s + h.end - h.start, vp = viewport();
        if (snap == LinearSmoothScroller.SNAP_TO_START) return s;
        if (snap == LinearSmoothScroller.SNAP_TO_END) return e - vp;
        return s < 0 ? s : e > vp ? Math.min(e - vp, s) : 0;
    }

    @Override
    void measureItems(int widthSpec, int heightSpec) {
        boolean v = orientation == VERTICAL;
        int crossSpec = v ? widthSpec : heightSpec, mainSpec = v ? heightSpec : widthSpec;
        int crossMode = MeasureSpec.getMode(crossSpec), mainMode = MeasureSpec.getMode(mainSpec);
        int crossSize = Math.max(0, MeasureSpec.getSize(crossSpec)
                - (v ? rv.getPaddingLeft() + rv.getPaddingRight() : rv.getPaddingTop() + rv.getPaddingBottom()));
        int mainSize = Math.max(0, MeasureSpec.getSize(mainSpec)
                - (v ? rv.getPaddingTop() + rv.getPaddingBottom() : rv.getPaddingLeft() + rv.getPaddingRight()));
        int spans = Math.max(1, spanCount());
        int used = 0, lineStart = 0, lineSize = 0, maxCross = 0;
        for (int i = 0; i < rv.holders.size(); i++) {
            RecyclerView.ViewHolder h = rv.holders.get(i);
            View child = h.itemView;
            int span = spans == 1 ? 1 : Math.min(spans, Math.max(1, spanSize(i)));
            if (used + span > spans) {
                lineStart += lineSize;
                lineSize = 0;
                used = 0;
            }
            h.start = h.end = h.main = lineStart;
            if (child.getVisibility() == View.GONE) {
                used += span;
                continue;
            }
            Rect ins = rv.decorInsets(child);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int before = v ? ins.top + lp.topMargin : ins.left + lp.leftMargin;
            int insMain = before + (v ? ins.bottom + lp.bottomMargin : ins.right + lp.rightMargin);
            int crossBefore = v ? ins.left + lp.leftMargin : ins.top + lp.topMargin;
            int insCross = crossBefore + (v ? ins.right + lp.rightMargin : ins.bottom + lp.bottomMargin);
            int cellStart = 0, cellSpec;
            if (spans == 1 || crossMode == MeasureSpec.UNSPECIFIED) {
                cellSpec = childSpec(crossSize, crossMode, insCross, v ? lp.width : lp.height, false);
            } else {
                cellStart = crossSize * used / spans;
                int cell = crossSize * (used + span) / spans - cellStart;
                cellSpec = childSpec(cell, MeasureSpec.EXACTLY, insCross, v ? lp.width : lp.height, false);
            }
            int childMainSpec = childSpec(mainSize, mainMode, insMain, v ? lp.height : lp.width, true);
            if (v) child.measure(cellSpec, childMainSpec);
            else child.measure(childMainSpec, cellSpec);
            int measuredMain = v ? child.getMeasuredHeight() : child.getMeasuredWidth();
            int measuredCross = v ? child.getMeasuredWidth() : child.getMeasuredHeight();
            h.main = lineStart + before;
            h.end = lineStart + measuredMain + insMain;
            h.cross = cellStart + crossBefore;
            lineSize = Math.max(lineSize, measuredMain + insMain);
            maxCross = Math.max(maxCross, cellStart + measuredCross + insCross);
            used += span;
        }
        contentMain = lineStart + lineSize;
        contentWidth = v ? maxCross : contentMain;
        contentHeight = v ? contentMain : maxCross;
    }

    /** Measure spec for one side of an item, in the way the list's own size and scroll direction allow. */
    private static int childSpec(int parentSize, int parentMode, int insets, int dimension, boolean scrolls) {
        int size = Math.max(0, parentSize - insets);
        if (dimension >= 0) return MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY);
        if (parentMode == MeasureSpec.UNSPECIFIED || (scrolls && dimension != ViewGroup.LayoutParams.MATCH_PARENT)) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(size,
                dimension == ViewGroup.LayoutParams.MATCH_PARENT ? parentMode : MeasureSpec.AT_MOST);
    }

    /** Puts every item at its place for the current scroll offset; applies a pending scrollToPosition. */
    void placeItems() {
        if (rv == null) return;
        int count = rv.holders.size();
        if (pendingPosition >= 0 && pendingPosition < count) {
            RecyclerView.ViewHolder h = rv.holders.get(pendingPosition);
            int delta = pendingAlign ? screenStart(h) - pendingOffset : distanceToShow(pendingPosition, LinearSmoothScroller.SNAP_TO_ANY);
            scroll += reverse ? -delta : delta;
        }
        pendingPosition = RecyclerView.NO_POSITION;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        boolean v = orientation == VERTICAL;
        int padMain = v ? rv.getPaddingTop() : rv.getPaddingLeft();
        int padCross = v ? rv.getPaddingLeft() : rv.getPaddingTop();
        // Every holder is placed here, not only those in the viewport, and a holder's index serves
        // as its position; androidx lays out only the children that cover the visible area.
        for (RecyclerView.ViewHolder h : rv.holders) {
            View child = h.itemView;
            int size = v ? child.getMeasuredHeight() : child.getMeasuredWidth();
            int at = padMain + (reverse ? viewport() - h.main - size + scroll : h.main - scroll);
            int across = padCross + h.cross;
            if (v) child.layout(across, at, across + child.getMeasuredWidth(), at + size);
            else child.layout(at, across, at + size, across + child.getMeasuredHeight());
        }
        int first = findFirstVisibleItemPosition(), last = findLastVisibleItemPosition();
        if (first != lastFirst || last != lastLast) {
            lastFirst = first;
            lastLast = last;
            rv.dispatchScrolled(0, 0);
        }
    }
}
