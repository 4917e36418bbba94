// Stand-in for androidx.cardview (CardView): a FrameLayout with a rounded card background whose colour
// setCardBackgroundColor sets.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private final GradientDrawable card = new GradientDrawable();

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The corners are 4dp and there is no shadow; the real CardView defaults to a 2dp radius
        // and 2dp elevation.
        card.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        card.setColor(Color.WHITE);
        setBackground(card);
        setClipToOutline(true);
    }

    public void setCardBackgroundColor(int color) {
        card.setColor(color);
        invalidate();
    }
}
