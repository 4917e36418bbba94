package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerFragment

/**
 * A list's drag listener: it scrolls near the edges (ScrollOnDragListener) and, when an item is
 * dropped on a folder row of the list, hands the drop to that row's [FolderDragListener.DropTarget].
 */
class FolderDropAndScrollOnDragListener(recycler: Recycler<*>) : ScrollOnDragListener(recycler) {
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (v is RecyclerView && event != null && event.action == DragEvent.ACTION_DROP) {
            val row = (0 until v.childCount).map { v.getChildAt(it) }
                .firstOrNull { event.x >= it.left && event.x < it.right && event.y >= it.top && event.y < it.bottom } ?: return false
            val target = v.getChildViewHolder(row) as? FolderDragListener.DropTarget ?: return false
            if (!target.isFolder()) return false
            return FolderDragListener(target).onDrag(row, event)
        }
        return super.onDrag(v, event) || event?.action == DragEvent.ACTION_DROP
    }
}

/** The drag listener of a list fragment: it works on the fragment's Recycler (set up in onCreateView). */
fun FolderDropAndScrollOnDragListener(fragment: RecyclerFragment<*>) = FolderDropAndScrollOnDragListener(fragment.recycler!!)
