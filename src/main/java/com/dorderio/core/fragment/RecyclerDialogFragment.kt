package com.dorderio.core.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/**
 * A dialog that is itself a list (a grid of [columnCount] columns in R.id.rv): the rows are
 * [getPageItems], laid out by [getItemLayoutId] and [createViewHolder]. A [Type.DIALOG] dialog is an
 * AlertDialog whose buttons come from [buildDialog]; other types show the list alone. [onDismissed]
 * runs however the dialog closes.
 */
abstract class RecyclerDialogFragment<T> : DialogScreenFragment() {

    /** The rows as shown. */
    var items: List<T> = emptyList()
        private set

    /** This list, for row callbacks that are handed the list they belong to. */
    val recycler: RecyclerDialogFragment<T> get() = this

    val recyclerView: RecyclerView get() = getCachedView(R.id.rv) as RecyclerView

    open val columnCount: Int get() = 1

    open val hintTextId: Int get() = 0

    open val mustReload: Boolean get() = false

    val orientation: Int get() = resources.configuration.orientation

    abstract fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T>

    abstract fun getItemLayoutId(viewType: Int): Int

    abstract fun getPageItems(): List<T>

    open fun isPullToRefreshEnabled() = false

    open fun isItemSelected(position: Int) = false

    open fun onItemClick(item: View, i: Int) {}

    /** Fetches the rows again; the default shows [getPageItems] again. */
    open fun refreshFromNetwork() {
        refreshAdapter()
        onRefreshFinished()
    }

    open fun buildDialog(db: AlertDialog.Builder) {}

    open fun onDialogShown(dialog: AlertDialog) {}

    open fun onDismissed() {}

    fun toAdapterPosition(i: Int) = i

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (dialogType != Type.DIALOG) return super.onCreateDialog(savedInstanceState)
        return AlertDialog.Builder(requireActivity()).also { buildDialog(it) }.create().also { d ->
            d.setOnShowListener { onDialogShown(d) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // An AlertDialog takes its content before it is shown, so the buttons stay below the list.
        (dialog as? AlertDialog)?.setView(v)
        return v
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        items = getPageItems()
        recyclerView.layoutManager = GridLayoutManager(requireContext(), columnCount.coerceAtLeast(1))
        recyclerView.adapter = Adapter()
        (getCachedView(R.id.srl) as? SwipeRefreshLayout)?.let { srl ->
            srl.isEnabled = isPullToRefreshEnabled()
            srl.setOnRefreshListener { refreshFromNetwork() }
        }
        if (mustReload) refreshFromNetwork()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (view?.let { recyclerView.layoutManager } as? GridLayoutManager)?.spanCount = columnCount.coerceAtLeast(1)
    }

    /** Shows [getPageItems] again. */
    fun refreshAdapter() {
        items = getPageItems()
        view?.let { recyclerView.adapter?.notifyDataSetChanged() }
    }

    fun reloadItems() = refreshAdapter()

    fun onRefreshFinished() {
        (getCachedView(R.id.srl) as? SwipeRefreshLayout)?.isRefreshing = false
    }

    fun refreshItem(adapterPosition: Int) {
        view?.let { recyclerView.adapter?.notifyItemChanged(adapterPosition) }
    }

    /** Redraws row [index] (its image is new) and brings it into view. */
    fun selectItem(index: Int) {
        if (index < 0 || view == null) return
        refreshItem(toAdapterPosition(index))
        recyclerView.scrollToPosition(toAdapterPosition(index))
    }

    /** Loads [url] into [target] for [holder]'s row; [success] hears whether the image came. */
    fun loadImage(
        url: String?,
        target: ImageView,
        holder: RecyclerViewHolder<T>,
        modification: RecyclerDialogFragment<T>.(RequestCreator) -> Unit = {},
        success: RecyclerDialogFragment<T>.(Boolean) -> Unit = {}
    ) {
        val creator = Picasso.get().load(url).tag(holder)
        modification(creator)
        creator.into(target, object : Callback {
            override fun onSuccess() = success(true)
            override fun onError(e: Exception) = success(false)
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed()
    }

    /** A row: a tap goes to [onClick] and then to the list's [onItemClick]. */
    open inner class ItemHolder(v: View) : RecyclerViewHolder<T>(null, v) {
        init {
            v.setOnClickListener { view ->
                val position = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
                items.getOrNull(position)?.let { onClick(position, it) }
                onItemClick(view, position)
            }
        }

        open fun onClick(position: Int, item: T) {}

        /** Sets the row's image up: [load] runs for the row at [position]. */
        fun bindImage(position: Int, load: () -> Unit) = whenBound(position, load)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder<T>>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            createViewHolder(LayoutInflater.from(parent.context).inflate(getItemLayoutId(viewType), parent, false), viewType)
        override fun onBindViewHolder(holder: RecyclerViewHolder<T>, position: Int) = holder.bindItem(position, items[position])
    }
}
