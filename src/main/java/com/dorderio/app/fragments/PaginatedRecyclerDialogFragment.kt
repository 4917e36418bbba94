package com.dorderio.app.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.app.model.getCacheEntry
import com.dorderio.app.model.paging
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.menus.R
import data.Pagination

/**
 * A dialog (or sheet) that lists items page by page. [getItems] gives the rows (usually from a
 * cache under [dataKey]); [fetchItems] loads the first page (refresh) or the next one, and a footer
 * row (view type [Recycler.FOOTER_VIEW]) shows while more pages may follow and loads them.
 */
abstract class PaginatedRecyclerDialogFragment<T> : DialogFragment() {

    open val title: String get() = javaClass.simpleName
    open val screenType: DialogScreenFragment.Type get() = DialogScreenFragment.Type.DIALOG

    /** The rows; read again after each load. */
    abstract fun getItems(): List<T>
    abstract fun getLayoutId(): Int
    abstract fun fetchItems(refresh: Boolean)

    open fun getItemLayoutId(viewType: Int): Int = R.layout.progress_pagination
    open fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = ViewHolder(v)
    open fun isCancelableOnTouchOutside(): Boolean = true
    open fun onItemClick(v: View, position: Int) {}
    open val dataKey: String get() = javaClass.name

    /** Where the next page starts (cursor) and whether there is one. */
    val paginationData: Pagination get() = paging(this)
    val lifecycleActivity: FragmentActivity? get() = activity
    val rvItems: RecyclerView get() = requireView().findViewById(R.id.rv)

    private val rows = ArrayList<T>()
    /** The rows shown now. */
    @get:JvmName("shownItems") val items: List<T> get() = rows
    private var loading = false

    open inner class ViewHolder(v: View) : RecyclerViewHolder<T>(v)

    private inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder<T>>() {
        private val footerShown get() = paginationData.hasMore && rows.isNotEmpty()
        override fun getItemCount() = rows.size + if (footerShown) 1 else 0
        override fun getItemViewType(position: Int) = if (position < rows.size) 0 else Recycler.FOOTER_VIEW
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            createViewHolder(LayoutInflater.from(parent.context).inflate(getItemLayoutId(viewType), parent, false), viewType)

        override fun onBindViewHolder(holder: RecyclerViewHolder<T>, position: Int) {
            if (position >= rows.size) {
                // The footer came into view: the next page loads
                if (!loading) { loading = true; fetchItems(false) }
                return
            }
            holder.bind(position, rows[position])
            holder.itemView.setOnClickListener { v -> holder.bindingAdapterPosition.takeIf { it in rows.indices }?.let { onItemClick(v, it) } }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(requireContext()).apply {
        setCanceledOnTouchOutside(isCancelableOnTouchOutside())
        setTitle(title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateView(savedInstanceState)
    }

    /** Sets the list up, shows what is cached and loads the first page when nothing is. */
    open fun onCreateView(savedInstanceState: Bundle?) {
        rvItems.layoutManager = LinearLayoutManager(requireContext())
        rvItems.adapter = Adapter()
        view?.findViewById<SwipeRefreshLayout>(R.id.srl)?.setOnRefreshListener { refresh() }
        rows.addAll(getItems())
        if (rows.isEmpty() || getCacheEntry(dataKey).stale) refresh()
    }

    override fun onStart() {
        super.onStart()
        if (screenType == DialogScreenFragment.Type.SHEET)
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun isReady(): Boolean = isAdded && view != null

    /** Loads the first page again. */
    fun refresh() {
        paginationData.cursor = null
        paginationData.hasMore = true
        showItems(getItems())
        showProgress()
        loading = true
        fetchItems(true)
    }

    /** The list of [key] is fresh now. */
    fun setRequestTime(key: String) {
        getCacheEntry(key).setStale(false)
    }

    /** A page was loaded: its rows show; by default the list shows [getItems] again. */
    open fun updateSearchVisibility(newItems: Collection<T>) = showItems(getItems())

    /** Shows or drops the footer row after a page. */
    fun updateFooter() {
        loading = false
        rvItems.adapter?.notifyDataSetChanged()
    }

    fun addItems(items: Collection<T>) {
        rows.addAll(items)
        updateFooter()
    }

    fun addItem(index: Int, item: T) {
        rows.add(index, item)
        rvItems.adapter?.notifyItemInserted(index)
    }

    fun showProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.srl)?.isRefreshing = true
    }

    fun hideProgress() {
        loading = false
        view?.findViewById<SwipeRefreshLayout>(R.id.srl)?.isRefreshing = false
    }

    private fun showItems(items: Collection<T>) {
        if (view == null) return
        rows.clear()
        rows.addAll(items)
        rvItems.adapter?.notifyDataSetChanged()
    }
}
