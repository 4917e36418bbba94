/*
 * Resolves a child view of the holder's item view by id, looking it up again on each call.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TeamViewHolderFindView(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
