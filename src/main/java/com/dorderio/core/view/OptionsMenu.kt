package com.dorderio.core.view

import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

/** A popup menu anchored at a view: fill it with (id to title) pairs or a menu resource. */
class OptionsMenu @JvmOverloads constructor(context: Context, anchor: View, gravity: Int = Gravity.NO_GRAVITY) :
    PopupMenu(context, anchor, gravity) {

    private val titles = HashMap<Int, Int>()

    /** Titles to use for items of a menu resource inflated later. */
    fun setItemTitles(vararg items: Pair<Int, Int>) {
        items.forEach { (id, title) -> titles[id] = title; menu.findItem(id)?.setTitle(title) }
    }

    fun setTitles(vararg items: Pair<Int, Int>) = setItemTitles(*items)

    /** When set, only these items of a menu resource inflated later are kept. */
    var menuIds: IntArray? = null

    var visibleIds: IntArray?
        get() = menuIds
        set(value) { menuIds = value }

    /** Items added by [fill], kept once each: a menu resource inflated later gives their place, they keep their titles. */
    private val filled = LinkedHashMap<Int, Int>()

    override fun inflate(menuRes: Int) {
        filled.keys.forEach { menu.removeItem(it) }
        super.inflate(menuRes)
        menuIds?.let { ids -> (menu.size() - 1 downTo 0).map { menu.getItem(it).itemId }.filter { it !in ids && it !in filled }.forEach { menu.removeItem(it) } }
        titles.forEach { (id, title) -> menu.findItem(id)?.setTitle(title) }
        filled.forEach { (id, title) -> menu.findItem(id)?.setTitle(title) ?: menu.add(Menu.NONE, id, menu.size(), title) }
    }

    fun setItems(vararg items: Pair<Int, Int>) = fill(*items)

    /** Adds one item per (id to title string resource). */
    fun fill(vararg items: Pair<Int, Int>) {
        items.forEachIndexed { i, (id, title) -> filled[id] = title; menu.findItem(id)?.setTitle(title) ?: menu.add(Menu.NONE, id, i, title) }
    }
}
