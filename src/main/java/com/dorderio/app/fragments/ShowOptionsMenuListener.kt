/*
 * Handles folder popup-menu clicks: rename puts that row's view holder into editing mode, and
 * delete shows a confirmation dialog before the remove callback.
 */
package com.dorderio.app.fragments

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dorderio.core.util.alert
import com.dorderio.core.util.showDialog
import com.dorderio.menus.R
import model.Folder
import com.dorderio.core.util.FragmentUtils

class ShowOptionsMenuListener(
    private val folders: ProjectFolders,
    private val position: Int,
    private val callback: Folder
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_name -> {
                if (FragmentUtils.isAlive(folders)) {
                    // The stored position is mapped through getAdapterPosition; an off-screen row
                    // or other holder type gives null, so nothing is edited.
                    val oldViewHolder =
                        folders.getRecyclerView().findViewHolderForAdapterPosition(folders.getAdapterPosition(position))
                            as? ProjectFolders.ViewHolder
                    oldViewHolder?.setEditing(true)
                }
            }
            R.id.delete -> {
                folders.alert(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                    positiveButton(R.string.remove, removeCallback(folders))
                    negativeButton(android.R.string.cancel) { }
                }.showDialog()
            }
        }

        // Every item, even an unmatched id, is reported as handled.
        return true
    }
}
