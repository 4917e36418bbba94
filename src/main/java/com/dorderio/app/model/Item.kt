package com.dorderio.app.model

import entities.ItemExtra

/** An entry of the project lists (a project or a folder) */
interface Item : ListItem {
    var folderId: Long
    var title: String
    /** Position given by the user's own ordering; null when unordered */
    var sortIndex: Int?
    var extraData: ItemExtra?
}
