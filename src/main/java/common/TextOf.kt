package common

/** Keywords (or dimensions) as one text to search in. */
fun textOf(list: Collection<String>?): String = list.orEmpty().joinToString(" ")

fun textOf(text: String?): String = text.orEmpty()
