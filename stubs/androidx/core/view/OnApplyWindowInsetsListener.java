// Stand-in for androidx.core (view.OnApplyWindowInsetsListener): told the insets given to a view.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
