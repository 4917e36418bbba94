/*
 * Shows the get-started actions as a nested RecyclerView list, choosing the business or default
 * action set and keeping only actions whose isAvailable() returns true. getItemViewType sorts each
 * position into one of four view-type codes, which getLayoutId and createViewHolder turn into a
 * layout and a matching holder class. The business-account check also changes the first-row
 * layout, the row image and the colour of the AI labels. A click logs an analytics event named by
 * the action's analyticsName, then runs the action's onClick with the hosting activity.
 */
package com.dorderio.app.fragments.template

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.EventParams
import com.dorderio.app.model.GetStartedAction
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.core.base.activity
import com.dorderio.core.base.colorPrimary
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.bind
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.withAlpha
import com.dorderio.menus.R

class GetStarted(
    fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerViewHolder<*>
) : FragmentNestedRecycler<GetStartedAction>(fragment, recyclerView, viewHolder) {
    companion object {
        /**
         * View-type codes; 0, returned by getItemViewType for every other row, selects the plain
         * action layout and ViewHolder.
         */
        private const val FIRST_VIEW = 1
        private const val AI_IMAGE_VIEW = 2
        private const val AI_WRITE_VIEW = 3
    }

    init {
        initialize()
    }

    override val doInitialRefreshFromNetwork = false

    open inner class BaseViewHolder(v: View) : RecyclerViewHolder<GetStartedAction>(this@GetStarted, v) {
        private val tvTitle by bind<TextView>(R.id.tvTitle)

        override fun bind(position: Int, item: GetStartedAction) {
            item.bindTitle(tvTitle, item.title)
        }
    }

    inner class FirstViewHolder(v: View) : BaseViewHolder(v) {
        init {
            // The tint is set once when the holder is created, not on each bind.
            if (isBusinessAccount()) itemView.findViewById<View>(R.id.rlBackground).apply {
                setBackgroundTint(v.colorPrimary.withAlpha(51))
            }
        }
    }

    inner class ViewHolder(v: View) : BaseViewHolder(v) {
        private val ivImage by bind<ImageView>(R.id.ivImage)

        override fun bind(position: Int, item: GetStartedAction) {
            super.bind(position, item)

            ivImage.setImageResource(
                if (isBusinessAccount())
                    item.businessImageId
                else
                    item.imageId
            )
        }
    }

    inner class AiImageViewHolder(v: View) : BaseViewHolder(v) {
        init {
            if (isBusinessAccount()) {
                itemView.findViewById<TextView>(R.id.tvAi).setTextColor(v.context.colorPrimary.withAlpha(128))
            }
        }
    }

    inner class AiWriteViewHolder(v: View) : BaseViewHolder(v) {
        init {
            if (isBusinessAccount()) {
                itemView.findViewById<TextView>(R.id.tvAi).setTextColor(v.context.colorPrimary)
            }
        }
    }

    /**
     * The filter runs on each call, so availability is checked again every time this is called.
     */
    override fun getActions(): List<GetStartedAction> =
        (if (isBusinessAccount()) {
            GetStartedAction.businessActions
        } else {
            GetStartedAction.defaultActions
        }).filter { it.isAvailable() }

    /**
     * Position 0 is always FIRST_VIEW, even when it holds AI_IMAGE or AI_WRITE. For example, a
     * list of AI_WRITE followed by another action gives types 1 then 0.
     */
    override fun getItemViewType(position: Int) =
        when {
            position == 0 -> FIRST_VIEW
            items[position] == GetStartedAction.AI_IMAGE -> AI_IMAGE_VIEW
            items[position] == GetStartedAction.AI_WRITE -> AI_WRITE_VIEW
            else -> 0
        }

    /**
     * FIRST_VIEW has two layouts chosen by account type, and any unknown code falls back to the
     * plain action layout.
     */
    override fun getLayoutId(viewType: Int) =
        when (viewType) {
            AI_IMAGE_VIEW -> R.layout.item_get_started_ai_image
            AI_WRITE_VIEW -> R.layout.item_get_started_ai_write
            FIRST_VIEW -> {
                if (isBusinessAccount())
                    R.layout.item_get_started_action_first_business
                else
                    R.layout.item_get_started_action_first
            }
            else -> R.layout.item_get_started_action
        }

    /**
     * This must stay in step with getLayoutId, because the AI holders look up tvAi in their init
     * and expect to find it in the AI layouts.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<GetStartedAction> =
        when (viewType) {
            FIRST_VIEW -> FirstViewHolder(v)
            AI_IMAGE_VIEW -> AiImageViewHolder(v)
            AI_WRITE_VIEW -> AiWriteViewHolder(v)
            else -> ViewHolder(v)
        }

    /**
     * This throws if a placeholder row is ever requested.
     */
    override fun createPlaceholderViewHolder(v: View, viewType: Int): Nothing = throw IllegalStateException()

    override fun onItemClick(v: View, position: Int) {
        val action = items[position]

        Analytics.logEvent(
            "Get started click",
            EventParams.of("item", action.analyticsName)
        )

        // If no activity is found from the view's context, the click is still logged, but onClick
        // is not run.
        v.context?.activity?.let {
            action.onClick(it)
        }
    }

    override fun onInitialRefresh() {}
}
