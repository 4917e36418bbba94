// Members NotificationsActivity calls on core's recycler activity and its holders.
package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DrawerItem
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.squareup.picasso.RequestCreator
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.message as serverMessage

/** The list's RecyclerView. */
val Recycler<*>.recycler: RecyclerView get() = recyclerView

/** Sections are titled by their first row only, so an empty section shows no title; nothing to set. */
fun Recycler<*>.skipGroupHeadersIfEmpty() = Unit

/** A load ended: the list stops refreshing and shows its empty state if it has nothing. */
fun <T> Recycler<T>.onRefreshFinished() = onLoadComplete()

/** Taps on [view] report the data position of the row this holder shows. */
fun RecyclerViewHolder<*>.onItemClick(view: View, action: (Int) -> Unit) =
    view.setOnClickListener { if (boundPosition >= 0) action(boundPosition) }

/** The data position this holder shows now (-1 before its first bind). */
fun RecyclerViewHolder<*>.boundPosition(): Int = boundPosition

/** Loads [url] into [target], letting [modification] adjust the request (placeholder, crop). */
fun <T> RecyclerActivity<T>.loadImage(url: String?, target: ImageView, modification: (RequestCreator) -> Any?) =
    (this as Recycler<T>).loadImage<Any?>(url, target, null, null, null, { _, request -> modification(request) }, null)

/** An intent that opens the main screen at this drawer item. */
fun DrawerItem.asIntent(): Intent = Intent().putExtra("argDrawerItem", name)

/** The message of a failed answer (what the server said). */
val ApiResponse<*>.message: String? get() = serverMessage
