/*
 * Predicate matching scheduled posts equal, by equals, to the given post.
 */
package com.dorderio.app.fragments

import model.ScheduledPost

internal class ScheduledPostMatcher(private val post: ScheduledPost) : (ScheduledPost) -> Boolean {

    override fun invoke(item: ScheduledPost): Boolean = item == post
}
