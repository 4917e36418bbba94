package com.dorderio.core.view

// Call forms of OptionsMenu that the brand-kit screens (issue 15) use.

/** Titles for items of the menu resource inflated next (id to title string resource) */
fun OptionsMenu.setTitles(vararg items: Pair<Int, Int>) = setItemTitles(*items)

/** Titles for items of the menu resource inflated next (id to title string resource) */
fun OptionsMenu.setItems(vararg items: Pair<Int, Int>) = setItemTitles(*items)
