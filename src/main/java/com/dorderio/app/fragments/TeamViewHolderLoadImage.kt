/*
 * Configures a Picasso request for a team member image: a gray person placeholder while loading,
 * fit and center-crop to the target view, then corners rounded by 20 dp.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.TeamMember
import com.dorderio.app.utilities.RoundedTransform
import com.dorderio.core.base.dp
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.withPlaceholder
import com.dorderio.menus.R
import com.squareup.picasso.RequestCreator

object TeamViewHolderLoadImage : (Recycler<TeamMember>, RequestCreator) -> Unit {
    override fun invoke(p1: Recycler<TeamMember>, p2: RequestCreator) {
        p2.run {
            withPlaceholder(R.drawable.ic_person_gray_24dp)
            fit()
            centerCrop()
            transform(RoundedTransform(20.dp))
        }
    }
}
