/*
 * Orders scheduled posts by the first entry of their dates; first() throws if a post has no dates.
 */
package com.dorderio.app.fragments

import model.ScheduledPost
import java.util.Comparator

internal class ScheduleDateComparator : Comparator<ScheduledPost> {

    override fun compare(left: ScheduledPost, right: ScheduledPost): Int {
        return compareValues(
            left.dates.first(),
            right.dates.first()
        )
    }
}
