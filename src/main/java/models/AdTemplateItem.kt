package models

import com.dorderio.app.model.Size

/** An ad placed at [position] of a template list */
class AdTemplateItem(val position: Int, val ad: OurAd) : TemplateItem {
    override var size: Size? = null
}
