package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * This class is a handler class for a RecyclerView control whose UI is expanded on behalf of an activity.
 *
 * @param T The type of the object that will be represented in the UI.
 * @property toolbarActivity The activity on behalf of which the UI of the RecyclerView is expanded.
 * @param recyclerView The control whose UI and state are managed by this class.
 * @param viewHolder Optional view holder that hosts this recycler. Without one, [onDestroyView] is driven by the
 * activity lifecycle instead.
 */
abstract class ActivityNestedRecycler<T>(
    final override val toolbarActivity: ToolbarActivity,
    recyclerView: RecyclerView,
    viewHolder: RecyclerViewHolder<*>? = null
) : BaseRecycler<T>(recyclerView) {

    /**
     * Hosted directly by an activity, so there is never a fragment to report.
     */
    override val fragment: Fragment? = null
    override val inflater: LayoutInflater get() = contextActivity.layoutInflater
    override val contextActivity: Activity get() = toolbarActivity
    /**
     * Final so subclasses cannot swap it: UI coroutines stay tied to the activity's lifecycle and
     * are cancelled when it is destroyed.
     */
    final override val recyclerUiScope: CoroutineScope
        get() = toolbarActivity.lifecycleScope

    init {
        // A hosting view holder is handed this recycler; otherwise a coroutine in the activity's
        // lifecycle scope covers the [onDestroyView] path.
        if (viewHolder != null)
            viewHolder.setRecycler(this)
        else
            toolbarActivity.lifecycleScope.launch {
                try {
                    awaitCancellation()
                } finally {
                    onDestroyView()
                }
            }
    }
}
