package common

import model.ScheduledPost

/** Orders scheduled posts by their first date, earliest first (the calendar list's order). */
class PostComparator : Comparator<ScheduledPost> {
    override fun compare(a: ScheduledPost, b: ScheduledPost): Int = compareValues(a.dates.minOrNull(), b.dates.minOrNull())
}
