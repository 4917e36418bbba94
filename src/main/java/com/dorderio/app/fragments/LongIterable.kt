package com.dorderio.app.fragments

// Groups a sequence of ids by the ids themselves
internal class LongIterable(val iterable: Sequence<Long>) : Grouping<Long, Long> {

    /**
     * Each id is its own key, so eachCount() tallies repeats.
     */
    override fun keyOf(element: Long): Long = element

    override fun sourceIterator(): Iterator<Long> = iterable.iterator()
}
