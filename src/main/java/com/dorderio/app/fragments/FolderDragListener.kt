package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import com.dorderio.app.model.Event

/**
 * A folder row that takes dragged list items: while an item hovers it, the row grows by the
 * target's [DropTarget.hoverScale]; dropping moves the item into the folder
 * (cmdUpdateParentIdOfElement with the item and the folder).
 */
class FolderDragListener(private val target: DropTarget) : View.OnDragListener {

    interface DropTarget {
        /** The folder (or section) the row shows */
        val parent: Any?

        fun isFolder(): Boolean

        fun hoverScale(): Float

        /** The view that is highlighted while hovered; null: the row itself */
        fun highlightView(): View?
    }

    override fun onDrag(v: View, event: DragEvent): Boolean {
        val highlight = target.highlightView() ?: v
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> return target.isFolder()
            DragEvent.ACTION_DRAG_ENTERED -> highlight.scale(target.hoverScale())
            DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> highlight.scale(1f)
            DragEvent.ACTION_DROP -> {
                highlight.scale(1f)
                val item = event.localState ?: return false
                if (item == target.parent) return false
                Event("cmdUpdateParentIdOfElement", null, -1, null, item, target.parent).post()
            }
        }
        return true
    }

    private fun View.scale(factor: Float) {
        scaleX = factor
        scaleY = factor
    }
}
