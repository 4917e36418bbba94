package com.dorderio.core.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorderio.menus.R

/** An entry of a picker list: a title (text or resource) with an optional icon. */
interface PickerItem {
    val iconResId: Int? get() = null
    val titleResId: Int? get() = null
    val contentDescription: String? get() = null
    val icon: Drawable? get() = null
    val title: String? get() = null
}

/**
 * A dialog that lists items to pick from. The rows are [getItems] (by default the visible
 * actions); a row's view comes from [getItemLayout] and shows a [PickerItem]'s icon and title,
 * or the item's text. [onItemClick] handles a tap. The view is [getDialogLayout] when that is
 * set (its list is R.id.lv), else a plain list built in code.
 */
abstract class ListDialogFragment<T : Any> : DialogScreenFragment() {

    private var listView: ListView? = null

    /** The dialog's content view. */
    val contentView: View get() = requireView()

    open fun getScreenTitle(): String? = null

    open fun getProjectTitle(): String? = null

    open fun getDialogLayout(): Int = 0

    open fun getItemLayout(viewType: Int): Int = R.layout.item_option

    open fun getItemViewType(position: Int): Int = 0

    /** Picker sources of a list of sources (FontSources); used when there are no visible actions. */
    open fun getFontSources(): List<*> = emptyList<Any>()

    @Suppress("UNCHECKED_CAST")
    open fun getVisibleActions(): List<T> = getFontSources() as List<T>

    private var shownItems: List<T> = emptyList()

    /** The items as listed. */
    @get:JvmName("itemsShown")
    val items: List<T> get() = shownItems

    open fun getItems(): List<T> = getVisibleActions()

    /** Attribute or colour used to tint a row's icon; 0 leaves it as it is. */
    open fun getItemIconId(index: Int, item: PickerItem): Int = 0

    open fun onItemClick(v: View, position: Int) {}

    /** Forgets views looked up by id (their hierarchy is gone). */
    open fun clearCachedViews() {}

    /** The dialog's title when it has no screen title; 0 for none. */
    open fun getTitleResId(): Int = 0

    /** The colour of the dialog's icons; 0 leaves them as they are. */
    open fun getIconColorId(): Int = 0

    open fun findCachedViewById(id: Int): View? = getCachedView(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = getDialogLayout().takeIf { it != 0 } ?: layoutId
        if (layout != 0) return inflater.inflate(layout, container, false)
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ListView(context))
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        listView = view?.let { findListView(it) }
        (getScreenTitle() ?: getTitleResId().takeIf { it != 0 }?.let { getString(it) })?.let { title -> view?.findViewById<TextView>(R.id.tvTitle)?.text = getProjectTitle() ?: title }
        refreshList()
    }

    private fun findListView(v: View): ListView? = when (v) {
        is ListView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findListView(v.getChildAt(it)) }
        else -> null
    }

    /** Lists [getItems] again. */
    fun refreshList() {
        shownItems = getItems()
        val list = listView ?: return
        list.adapter = object : BaseAdapter() {
            override fun getCount() = shownItems.size
            override fun getItem(position: Int) = shownItems[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getViewTypeCount() = 2
            override fun getItemViewType(position: Int) = this@ListDialogFragment.getItemViewType(position).coerceIn(0, 1)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = convertView ?: LayoutInflater.from(parent.context)
                    .inflate(getItemLayout(this@ListDialogFragment.getItemViewType(position)), parent, false)
                bindRow(v, position, shownItems[position])
                return v
            }
        }
        list.setOnItemClickListener { _, v, position, _ -> onItemClick(v, position) }
    }

    private fun bindRow(v: View, position: Int, item: T) {
        val tv = v.findViewById<TextView>(R.id.tvTitle) ?: v as? TextView
        val iv = v.findViewById<ImageView>(R.id.ivIcon)
        if (item is PickerItem) {
            tv?.text = item.title ?: item.titleResId?.let { v.context.getString(it) }
            val icon = item.icon
            iv?.setImageDrawable(null)
            iv?.clearColorFilter()
            if (icon != null) iv?.setImageDrawable(icon) else item.iconResId?.let { iv?.setImageResource(it) }
            v.contentDescription = item.contentDescription
            getItemIconId(position, item).takeIf { it != 0 }?.let { attr ->
                val tv2 = android.util.TypedValue()
                if (v.context.theme.resolveAttribute(attr, tv2, true)) iv?.setColorFilter(tv2.data)
            }
        } else tv?.text = item.toString()
    }
}
