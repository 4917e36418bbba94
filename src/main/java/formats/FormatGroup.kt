package formats

import com.dorderio.app.model.LayoutFormat

/** A titled group of the format picker's list and its formats */
class FormatGroup {
    var title: String = ""
    var subtitle: String? = null
    var items: List<LayoutFormat> = emptyList()
}
