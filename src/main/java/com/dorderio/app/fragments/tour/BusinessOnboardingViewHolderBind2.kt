/*
 * Finds the view with the stored id inside the holder's item view each time it is invoked.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class BusinessOnboardingViewHolderBind2 (
  private val holder: RecyclerView.ViewHolder,
  private val id: Int
) : (()->View) {
  override fun invoke() : View = holder.itemView.findViewById(id)
}
