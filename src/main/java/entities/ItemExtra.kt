package entities

/** What a list adds to an item for display only (never stored) */
class ItemExtra(
    var subtitle: String? = null,
    var selected: Boolean = false,
    var progress: Int = -1
)
