package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BrandKitFont
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R

/** The "item" extra of the launching intent. */
val Activity.item: String? get() = intent?.getStringExtra("item")

/** The row being replaced on the font screen, kept while the screen is recreated. */
internal var savedReplacingPosition = -1

fun ToolbarActivity.setLoadingVisibility(visibility: Int) {
    findViewById<View>(R.id.progressMain)?.visibility = visibility
}

fun RecyclerActivity<*>.onLoadStarted() {
    isLoadingData = true
    setRefreshing(true)
}

fun ToolbarActivity.setScreen(screen: DialogScreen) = showDialog(screen)

/** Taps on this view of a row give the row's data position. */
fun View.onClickWithPosition(action: (Int) -> Unit) = setOnClickListener { v ->
    var row: View = v
    while (row.parent != null && row.parent !is RecyclerView) row = row.parent as? View ?: return@setOnClickListener
    val list = row.parent as? RecyclerView ?: return@setOnClickListener
    val adapterPosition = list.getChildAdapterPosition(row).takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
    action((v.context as? RecyclerActivity<*>)?.getDataPosition(adapterPosition) ?: adapterPosition)
}

/** The data position the row shows now. */
val RecyclerViewHolder<*>.bindingPosition: Int get() = itemPosition

/** A font the brand kit comes with (not one the user added). */
val BrandKitFont.isDefault: Boolean get() = id == 0L

/** An empty slot of the brand kit (no font file yet). */
val BrandKitFont.isPlaceholder: Boolean get() = styles.isEmpty() && url.isNullOrEmpty()

val BrandKitFont.fontName: String? get() = name
