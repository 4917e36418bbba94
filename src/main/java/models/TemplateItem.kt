package models

import com.dorderio.app.model.ListItem
import com.dorderio.app.model.Size

/** An entry of the template lists: a template, a restricted template's page, a grid or an ad */
interface TemplateItem : ListItem {
    /** The preview's size, once known (cells are sized by it when the list has no fixed format) */
    var size: Size?

    /** The template is one of a set of pages that are applied together */
    val isSet: Boolean get() = false

    /** The template can only be used as the company allows */
    val isRestricted: Boolean get() = false
}
