/*
 * An abstract list screen that shows option rows, each with an optional tinted icon and a title,
 * all using one item layout. Subclasses supply the items and the click handling. The holder picks
 * the icon tint through getItemIcon, then prefers the item's drawable and text over their resource
 * ids. Refresh calls reloadItems, no initial network refresh is requested, and hasRefreshButton
 * chooses between the two screen layouts.
 */
package com.dorderio.core.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.R
import com.dorderio.core.base.attrColor
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.colorIconInactive
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.tint
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setTextRes
import kotlin.LazyThreadSafetyMode

abstract class OptionsScreenFragment<T : OptionItem> : RecyclerScreenFragment<T>() {
    override val layoutId: Int
        get() = if (hasRefreshButton()) R.layout.fragment_list_with_refresh_button else R.layout.fragment_static_list

    override fun getItemLayoutId(viewType: Int) = R.layout.item_option

    override fun createViewHolder(v: View, viewType: Int) = BaseViewHolder(v)

    inner class BaseViewHolder(v: View) : ItemHolder(v) {
        // The safe casts give null when a view is absent or of another type, and bind then skips
        // that part.
        private val ivIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivIcon) as? ImageView }
        private val tvTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.tvTitle) as? TextView }

        override fun bind(position: Int, item: T) {
            ivIcon?.let { icon ->
                getItemIcon(position, item)?.let {
                    // A value of 0 passes through as 0, the two icon attrs map to the context's
                    // icon colors, and any other attr is resolved with attrColor.
                    icon.tint(
                        when (it) {
                                   0 ->   0
                            R.attr.iconActive   -> itemView.context.colorIconActive
                            R.attr.iconInactive -> itemView.context.colorIconInactive
                            else                -> attrColor(it)
                        }
                    )
                }

                // If both the drawable and iconResId are null, a reused holder keeps its previous
                // image; the title below behaves the same way.
                val bg = item.icon

                if (bg != null)
                    icon.setImageDrawable(bg)
                else
                    item.iconResId?.let { icon.setImage(it) }
            }

            tvTitle?.let {
                val title = item.title

                if (title != null)
                    it.text = title
                else
                    item.titleResId?.let { res ->
                        it.setTextRes(res)
                    }
            }

            itemView.contentDescription = item.contentDescription
        }
    }

    /**
     * By default every icon is tinted with the active color; returning null skips tinting.
     */
    protected open fun getItemIcon(position: Int, item: T): Int? = R.attr.iconActive

    abstract override fun onItemClick(v: View, position: Int)

    override val doInitialRefreshFromNetwork = false

    override fun refresh() { super.reloadItems() }

    abstract override fun getItems(): List<T>
}
