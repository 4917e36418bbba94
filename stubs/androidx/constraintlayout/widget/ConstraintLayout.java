// Stand-in for androidx.constraintlayout (ConstraintLayout, ConstraintLayout.LayoutParams): places each child by
// its start/end/top/bottom constraints to the parent or to sibling ids (centred by bias when both sides are
// held, stretched when its size is 0 = match constraint), read from the layout_constraint* attributes.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {
    private static final int NONE = Integer.MIN_VALUE;
    private int[] xs = new int[0], ys = new int[0];
    private boolean[] done = new boolean[0], visiting = new boolean[0];

    public ConstraintLayout(Context context) {
        this(context, null);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int n = getChildCount();
        int wrapW = 0, wrapH = 0;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(
                    getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
                            lp.width == 0 ? LayoutParams.WRAP_CONTENT : lp.width),
                    getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                            lp.height == 0 ? LayoutParams.WRAP_CONTENT : lp.height));
            wrapW = Math.max(wrapW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            wrapH = Math.max(wrapH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // The wrap size is the largest single child plus padding. The real ConstraintLayout sizes
        // a wrap_content parent from its constraints, so children stacked top to bottom add up
        // there but not here.
        int width = resolveSize(wrapW + getPaddingLeft() + getPaddingRight(), widthSpec);
        int height = resolveSize(wrapH + getPaddingTop() + getPaddingBottom(), heightSpec);
        setMeasuredDimension(width, height);
        xs = solve(true, width);
        ys = solve(false, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < xs.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.layout(xs[i], ys[i], xs[i] + child.getMeasuredWidth(), ys[i] + child.getMeasuredHeight());
        }
    }

    private int[] solve(boolean horizontal, int size) {
        int n = getChildCount();
        int[] start = new int[n];
        done = new boolean[n];
        visiting = new boolean[n];
        for (int i = 0; i < n; i++) place(i, horizontal, size, start);
        return start;
    }

    /** Start coordinate of child i on one axis, placing the siblings it is constrained to first. */
    private int place(int i, boolean h, int size, int[] start) {
        if (done[i]) return start[i];
        int padStart = h ? getPaddingLeft() : getPaddingTop();
        if (visiting[i]) return padStart;
        visiting[i] = true;
        View child = getChildAt(i);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int a = h ? anchor(lp.startToStart, lp.startToEnd, true, size, start)
                : anchor(lp.topToTop, lp.topToBottom, false, size, start);
        int b = h ? anchor(lp.endToStart, lp.endToEnd, true, size, start)
                : anchor(lp.bottomToTop, lp.bottomToBottom, false, size, start);
        if (a != NONE) a += h ? lp.leftMargin : lp.topMargin;
        if (b != NONE) b -= h ? lp.rightMargin : lp.bottomMargin;
        int measured = h ? child.getMeasuredWidth() : child.getMeasuredHeight();
        if ((h ? lp.width : lp.height) == 0 && a != NONE && b != NONE) {
            measured = Math.max(0, b - a);
            int exact = MeasureSpec.makeMeasureSpec(measured, MeasureSpec.EXACTLY);
            if (h) child.measure(exact, MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            else child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), exact);
        }
        float bias = h ? lp.horizontalBias : lp.verticalBias;
        int s = a != NONE && b != NONE ? a + Math.round((b - a - measured) * bias)
                : a != NONE ? a : b != NONE ? b - measured : padStart + (h ? lp.leftMargin : lp.topMargin);
        start[i] = s;
        done[i] = true;
        visiting[i] = false;
        return s;
    }

    /** Coordinate a side is held to: the start edge of toStartOf's target or the end edge of toEndOf's. */
    private int anchor(int toStartOf, int toEndOf, boolean horizontal, int size, int[] start) {
        boolean startEdge = toStartOf != LayoutParams.UNSET;
        int target = startEdge ? toStartOf : toEndOf;
        if (target == LayoutParams.UNSET) return NONE;
        if (target == LayoutParams.PARENT_ID) {
            return startEdge ? (horizontal ? getPaddingLeft() : getPaddingTop())
                    : size - (horizontal ? getPaddingRight() : getPaddingBottom());
        }
        for (int j = 0; j < getChildCount(); j++) {
            View sibling = getChildAt(j);
            if (sibling.getId() != target) continue;
            int s = place(j, horizontal, size, start);
            if (startEdge || sibling.getVisibility() == GONE) return s;
            return s + (horizontal ? sibling.getMeasuredWidth() : sibling.getMeasuredHeight());
        }
        return NONE;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public static final int UNSET = -1;
        public static final int PARENT_ID = 0;

        public int startToStart = UNSET;
        public int startToEnd = UNSET;
        public int endToStart = UNSET;
        public int endToEnd = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** Reads the app:layout_constraint* attributes by name ("parent" is 0, a sibling is its id). */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if (name == null || !name.startsWith("layout_constraint")) continue;
                int target = attrs.getAttributeResourceValue(i, PARENT_ID);
                switch (name) {
                    // Left and start constraints share one field, and start is always the left
                    // edge here, so right-to-left layouts are not mirrored as they are in the real
                    // ConstraintLayout.
                    case "layout_constraintStart_toStartOf":
                    case "layout_constraintLeft_toLeftOf":
                        startToStart = target;
                        break;
                    case "layout_constraintStart_toEndOf":
                    case "layout_constraintLeft_toRightOf":
                        startToEnd = target;
                        break;
                    case "layout_constraintEnd_toStartOf":
                    case "layout_constraintRight_toLeftOf":
                        endToStart = target;
                        break;
                    case "layout_constraintEnd_toEndOf":
                    case "layout_constraintRight_toRightOf":
                        endToEnd = target;
                        break;
                    case "layout_constraintTop_toTopOf":
                        topToTop = target;
                        break;
                    case "layout_constraintTop_toBottomOf":
                        topToBottom = target;
                        break;
                    case "layout_constraintBottom_toTopOf":
                        bottomToTop = target;
                        break;
                    case "layout_constraintBottom_toBottomOf":
                        bottomToBottom = target;
                        break;
                    case "layout_constraintHorizontal_bias":
                        horizontalBias = attrs.getAttributeFloatValue(i, 0.5f);
                        break;
                    case "layout_constraintVertical_bias":
                        verticalBias = attrs.getAttributeFloatValue(i, 0.5f);
                        break;
                    // Other constraint attributes, such as baseline, chains, dimension ratios,
                    // percent sizes and gone margins, are ignored here; the real layout applies
                    // them.
                    default:
                        break;
                }
            }
        }
    }
}
