// Stand-in for androidx.appcompat (widget.SearchView): the platform android.widget.SearchView; its listener
// types are the platform ones, so query and suggestion events are delivered by the platform view.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {}

    public interface OnSuggestionListener extends android.widget.SearchView.OnSuggestionListener {}

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
