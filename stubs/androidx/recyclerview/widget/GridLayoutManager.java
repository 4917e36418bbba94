// Stand-in for androidx.recyclerview (GridLayoutManager, SpanSizeLookup): LinearLayoutManager's lines split into
// spanCount cells, each item taking as many cells as its SpanSizeLookup says.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;
    private SpanSizeLookup spanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // Any count is kept here, whereas androidx throws IllegalArgumentException for a count
        // below 1.
        this.spanCount = spanCount;
        if (rv != null) rv.requestLayout();
    }

    public SpanSizeLookup getSpanSizeLookup() {
        // This is null until a lookup is set, unlike androidx, which has a default lookup giving
        // each item one span.
        return spanSizeLookup;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
        if (rv != null) rv.requestLayout();
    }

    @Override
    int spanCount() {
        return spanCount;
    }

    @Override
    int spanSize(int position) {
        return spanSizeLookup != null ? spanSizeLookup.getSpanSize(position) : 1;
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
