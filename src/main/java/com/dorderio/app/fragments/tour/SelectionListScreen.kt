package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.prettified
import com.dorderio.menus.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A screen that offers [selectableTypes] as a list of options, one of which may be selected (a tap
 * selects a row; a second tap clears it when [emptySelectionAllowed]). A row's id is its
 * [getItemId], else its position. [footerViewCount] rows of view type -1 follow the options.
 * As an [OnboardingStep], the host's "cmdSubmit" runs its onNext.
 */
abstract class SelectionListScreen<T> : ScreenFragment() {

    override val layoutId: Int get() = R.layout.fragment_static_list

    open val emptySelectionAllowed: Boolean get() = false

    open val footerViewCount: Int get() = 0

    open val isIdle: Boolean get() = toolbarActivity()?.isIdle != false

    val toolbarActivity: ToolbarActivity? get() = toolbarActivity()

    /** The id selected when the screen is first shown (set before its view exists). */
    var initialSelection: Int? = null

    private val selection = MutableStateFlow<Set<Int>>(emptySet())

    /** The selected ids; at most one. */
    val selectedIds: StateFlow<Set<Int>> get() = selection

    val selectionId: Int? get() = selection.value.firstOrNull()

    val items: List<T> by lazy { selectableTypes() }

    val recyclerView: RecyclerView get() = getCachedView(R.id.rv) as RecyclerView

    abstract fun selectableTypes(): List<T>

    abstract fun getItemLayout(viewType: Int): Int

    abstract fun createViewHolder(v: View, viewType: Int): ItemHolder

    open fun getItemId(position: Int, item: T): Int? = null

    /** The name an option row shows. */
    open fun optionTitle(item: T): String = (item as? Enum<*>)?.prettified() ?: item.toString()

    private fun idAt(position: Int): Int = getItemId(position, items[position]) ?: position

    /** The number of selected rows went from none to some, or back. */
    open fun onSelectionChanged(hasSelection: Boolean) {
        (this as? OnboardingStep)?.setNextEnabled(hasSelection)
    }

    /** Selects [id] (as the user's answer would). */
    fun setDefaultType(id: Int) {
        selection.value = setOf(id)
    }

    /** Shows the rows again (e.g. after the selection changed). */
    fun refresh() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(state: Bundle?) {
        if (selection.value.isEmpty()) initialSelection?.let { selection.value = setOf(it) }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = Adapter()
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        (this as? OnboardingStep)?.onHostAttached()
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        val step = this as? OnboardingStep ?: return
        if (event.key == "cmdSubmit" && event.senderId == step.hostActivity?.hashCode()) step.onNext()
    }

    private inner class Adapter : RecyclerView.Adapter<ItemHolder>() {
        override fun getItemCount() = items.size + footerViewCount
        override fun getItemViewType(position: Int) = if (position < items.size) 0 else -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
            createViewHolder(LayoutInflater.from(parent.context).inflate(getItemLayout(viewType), parent, false), viewType)
        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            if (position < items.size) holder.onBind(position, items[position])
        }
    }

    /** A row; a [selectable] one selects its option when tapped. */
    abstract inner class ItemHolder(v: View, selectable: Boolean) : RecyclerView.ViewHolder(v) {
        init {
            if (selectable) v.setOnClickListener { adapterPosition.takeIf { it in items.indices }?.let(::onOptionClicked) }
        }

        abstract fun onBind(position: Int, item: T)
    }

    private fun onOptionClicked(position: Int) {
        val id = idAt(position)
        val hadSelection = selection.value.isNotEmpty()
        selection.value = if (id in selection.value) (if (emptySelectionAllowed) emptySet() else selection.value) else setOf(id)
        refresh()
        if (selection.value.isNotEmpty() != hadSelection) onSelectionChanged(!hadSelection)
    }

    /** An option row: its name (R.id.rbOption) checked while it is selected. */
    open inner class OptionViewHolder(v: View) : ItemHolder(v, true) {
        override fun onBind(position: Int, item: T) {
            itemView.findViewById<CompoundButton>(R.id.rbOption)?.run {
                text = optionTitle(item)
                isChecked = idAt(position) in selection.value
            }
            itemView.isSelected = idAt(position) in selection.value
        }
    }
}
