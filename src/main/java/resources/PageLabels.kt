package resources

/** The label under a page thumbnail: its 1-based number. */
fun pageLabel(number: Int): String = number.toString()
