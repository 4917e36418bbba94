package com.dorderio.app.model

/** The measurement units and the standard sizes the format creator offers */
class SizeRepository {
    /** A named group of standard sizes */
    class SizeGroup(val name: String, val sizes: List<LayoutFormat>)

    val units: MutableList<UnitFilter> = mutableListOf(UnitFilter("px"), UnitFilter("mm"), UnitFilter("cm"), UnitFilter("in"))

    val standardSizeGroups: MutableList<SizeGroup> = mutableListOf()
}
