package com.dorderio.app.fragments

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment

/**
 * The folders row at the top of a list: it hosts the folders screen ([screen], set up by
 * [setUpScreen]) as a child of the list's fragment, once per row view.
 */
abstract class FoldersViewHolder<T>(private val host: Fragment, v: View) : RecyclerViewHolder<T>(v) {
    abstract val screen: Screen

    /** Gives the folders screen its arguments */
    abstract fun setUpScreen(fragment: ScreenFragment): ScreenFragment

    init {
        if (v.id == View.NO_ID) v.id = View.generateViewId()
    }

    override fun updateVisibility(position: Int) {
        if (!host.isAdded) return
        val manager = host.childFragmentManager
        if (manager.findFragmentById(itemView.id) == null)
            manager.beginTransaction().replace(itemView.id, setUpScreen(screen.create())).commitNowAllowingStateLoss()
    }
}
