// Members TeamActivity calls on core's recycler activity, its holders and dialogs.
package com.dorderio.app.activity.main

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.AlertCompat
import com.squareup.picasso.RequestCreator

/** The data is in the cache now: the rows are redrawn and the load ends. */
fun <T> Recycler<T>.refreshData() {
    refreshAdapter()
    onLoadComplete()
}

/** A load ended with error [status]: the list stops refreshing and keeps what it shows. */
@Suppress("UNUSED_PARAMETER")
fun <T> Recycler<T>.onSwipeRefreshCompleted(status: Int) = onLoadComplete()

/** True when neither the items nor the footer rows hold anything. */
fun <T> Recycler<T>.isEmptyList(): Boolean = items.isEmpty() && getFooterItems().isEmpty()

fun Context.isOnline(): Boolean = com.dorderio.core.util.isOnline(this)

/** Loads [url] into [target], letting [modify] adjust the request (fit, crop). */
fun TeamActivity.loadImage(url: String?, target: ImageView, modify: (RequestCreator) -> Any?) =
    (this as Recycler<com.dorderio.app.model.TeamMember>).loadImage<Any?>(url, target, null, null, null, { _, request -> modify(request) }, null)

/** Runs [action] with the row's data position when [view] is tapped. */
fun RecyclerViewHolder<*>.onClick(view: View, action: (Int) -> Unit) = view.setOnClickListener { action(itemPosition) }

/** Clears this field's error as soon as its text changes (once). */
fun TextView.invalidateErrorOnce() {
    val field = this
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        private var done = false
        override fun afterTextChanged(s: Editable?) {
            if (done) return
            done = true
            field.error = null
            // Removed after the current change: the field is still walking its watchers
            field.post { field.removeTextChangedListener(this) }
        }
    })
}

/** The dialog's contact choice: [text] on the positive button, running [action]. */
fun AlertCompat<AlertDialog>.contactOption(text: CharSequence, action: () -> Unit) = positiveButton(text) { action() }

/** The dialog's remove choice: [textRes] on the neutral button, running [action]. */
fun AlertCompat<AlertDialog>.removeOption(textRes: Int, action: () -> Unit) = neutralPressed(textRes) { action() }
