package com.dorderio.core.base

/** The id of resource [name] of [type] ("string", "drawable"...), 0 when there is none. */
fun resourceByName(name: String, type: String): Int = name.resourceByName(type)
