package search

/** Rows of a search's suggestion list besides plain texts. */
class SearchSuggestions {
    /** An action row: [id] says what it does, [label] is shown (in [color] when given). */
    data class Item(val id: String, val label: String, val color: Int? = null) {
        override fun toString() = label
    }
}
