package com.dorderio.app.model

/** The measurement units and the standard sizes the format creator offers */
class SizeRepository {
    /** A standard size; [custom] sizes are offered as presets for custom formats */
    class StandardSize(val name: String, val size: Size, val unit: String, val custom: Boolean = true)

    /** A named group of standard sizes */
    class SizeGroup(val name: String, val sizes: List<StandardSize>)

    val units: MutableList<UnitFilter> = mutableListOf(
        UnitFilter("px", minWidth = 100.0, maxWidth = 10000.0, minHeight = 100.0, maxHeight = 10000.0),
        UnitFilter("mm", minWidth = 10.0, maxWidth = 2000.0, minHeight = 10.0, maxHeight = 2000.0),
        UnitFilter("cm", minWidth = 1.0, maxWidth = 200.0, minHeight = 1.0, maxHeight = 200.0),
        UnitFilter("in", minWidth = 0.5, maxWidth = 80.0, minHeight = 0.5, maxHeight = 80.0)
    )

    val standardSizeGroups: MutableList<SizeGroup> = mutableListOf()
}
