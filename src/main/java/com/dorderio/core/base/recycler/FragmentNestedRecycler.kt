package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * This class is a handler class for a RecyclerView control whose UI is expanded on behalf of a fragment.
 *
 * @param T The type of the object that will be represented in the UI.
 * @property fragment The fragment on behalf of which the UI of the RecyclerView is expanded.
 * @param recyclerView The control whose UI and state are managed by this class.
 * @param viewHolder Optional view holder that hosts this recycler. Without one, [onDestroyView] is driven by the
 * fragment lifecycle instead.
 */
abstract class FragmentNestedRecycler<T>(
    final override val fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerViewHolder<*>? = null
) : BaseRecycler<T>(recyclerView) {

    override val inflater: LayoutInflater get() = fragment.layoutInflater
    /**
     * Nullable because the fragment may not be attached to an activity when this is read.
     */
    override val toolbarActivity: ToolbarActivity? get() = fragment.toolbarActivity
    override val contextActivity: Activity? get() = fragment.activity
    /**
     * Uses the fragment's own lifecycle, not its view lifecycle, so UI coroutines run until the
     * fragment itself is destroyed.
     */
    final override val recyclerUiScope: CoroutineScope get() = fragment.lifecycleScope

    init {
        // A hosting view holder is handed this recycler; otherwise a coroutine in the fragment's
        // lifecycle scope covers the [onDestroyView] path.
        if (viewHolder != null)
            viewHolder.setRecycler(this)
        else
            fragment.lifecycleScope.launch {
                fragment.repeatOnLifecycle(Lifecycle.State.CREATED) {
                    try {
                        awaitCancellation()
                    } finally {
                        onDestroyView()
                    }
                }
            }
    }
}
