package com.dorderio.app.fragments.create

import android.content.Context
import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/** Runs [bind] for the row at [position]; the holder is bound to it by then. */
fun RecyclerViewHolder<*>.withPosition(position: Int, bind: () -> Unit) = whenBound(position, bind)

fun Recycler<*>.context(): Context = context

/** Shows the row at data [position] at the start of the list. */
fun RecyclerFragment<*>.scrollTo(position: Int) = recyclerView.scrollToPosition(position.toAdapterPosition)

/** Scrolls smoothly until the row at data [position] is in view. */
fun RecyclerFragment<*>.scrollToItem(position: Int) { if (position >= 0) recyclerView.smoothScrollToPosition(position.toAdapterPosition) }

/** Rows show again which page is selected. */
fun RecyclerFragment<*>.refreshPageIndicator() { recyclerView.adapter?.notifyDataSetChanged() }

/** Loads [url] into [content] for this row: [displayImage] shapes the request, [onFail] hears of a failed load (not canceled). */
fun RecyclerViewHolder<*>.loadImage(url: String?, content: ImageView, holder: Any?, displayImage: Recycler<*>.(RequestCreator) -> Unit, onFail: (Boolean) -> Unit) {
    val recycler = recycler ?: return
    val request = Picasso.get().load(url).tag(holder ?: this)
    recycler.displayImage(request)
    request.into(content, object : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) = onFail(false)
    })
}
