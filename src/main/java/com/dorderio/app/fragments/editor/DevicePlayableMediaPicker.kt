/*
 * Adds single-item playback to a device media picker, with playingPosition holding the playing
 * item's data position or -1 when nothing plays. Tapping a play button stops any current item,
 * records the new position and refreshes that row, so getItemViewType gives it type 1. Pausing, a
 * visibility change without wasImagePlaying, or detaching the playing row saves its progress
 * through updateProgress, clears the position and refreshes the row.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.menus.R
import com.dorderio.core.util.FragmentUtils

abstract class DevicePlayableMediaPicker : DeviceMediaPicker() {

    // Playback

    var playingPosition = -1

    // Lifecycle

    override fun onCreated(state: Bundle?) {
        super.onCreated(state)

        recyclerView().addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = Unit

            override fun onChildViewDetachedFromWindow(view: View) {
                // Acts only on views that isPlayableView accepts with detaching true, and only
                // while FragmentUtils.isReady holds. A scrolled-away playing row saves its
                // progress and returns to its default view type.
                if (isPlayableView(view, true) && FragmentUtils.isReady(this@DevicePlayableMediaPicker)) {
                    (recyclerView().findContainingViewHolder(view) as? ProgressMediaViewHolder)?.run {
                        updateProgress()
                        val position = dataPosition()
                        if (position != null && position == playingPosition) {
                            playingPosition = -1
                            refreshItem(position)
                        }
                    }
                }
            }

        })
    }

    override fun onVisibilityChanged(wasImagePlaying: Boolean) {
        super.onVisibilityChanged(wasImagePlaying)

        if (!wasImagePlaying)
            stopPlayingItem()
    }

    override fun onPause() {
        // Progress is saved before the superclass pause runs.
        stopPlayingItem()

        super.onPause()
    }

    private fun stopPlayingItem() {
        if (playingPosition > -1) {
            (recyclerView().findViewHolderForAdapterPosition(adapterPositionOf(playingPosition)) as? ProgressMediaViewHolder)?.run {
                if (isPlayableView(itemView, false))
                    updateProgress()
            }

            // The position is cleared before refreshItem, so the refreshed row gets its default
            // view type instead of 1.
            val oldPosition = playingPosition
            playingPosition = -1
            refreshItem(oldPosition)
        }
    }

    fun updatePlayingItem() {
        if (playingPosition > -1 && FragmentUtils.isReady(this)) {
            (recyclerView().findViewHolderForAdapterPosition(adapterPositionOf(playingPosition)) as? ProgressMediaViewHolder)?.updateProgress()
        }
    }

    abstract inner class PlayableMediaViewHolder(v: View) : ViewHolder(v, true) {
        init {
            onClick(v.findViewById(R.id.bPlay)) {
                if (playingPosition > -1)
                    stopPlayingItem()

                // For example, with item 3 playing, tapping item 5 stops and refreshes item 3,
                // then marks item 5 and refreshes its adapter position.
                playingPosition = it
                refreshAdapterItem(adapterPositionOf(it))
            }
        }
    }

    abstract inner class ProgressMediaViewHolder(v: View) : ViewHolder(v, true) {
        val progressBar: View = v.findViewById(R.id.progressBar)

        abstract fun updateProgress()
    }

    abstract fun isPlayableView(view: View, detaching: Boolean): Boolean

    /**
     * 1 for the playing item, otherwise the default type
     */
    override fun getItemViewType(position: Int) = if (position == playingPosition) 1 else super.getItemViewType(position)

    /**
     * Returns 3 for a tablet in landscape, 2 for a large screen or any other landscape, and 1
     * otherwise.
     */
    override fun pickerMode() =
            if (isTablet && isLandscape())
                3
            else if (isLargeScreen || isLandscape())
                2
            else
                1

    // View cache

    var viewCache: HashMap<Int, View>? = null

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped here.
        clearViewCache()
    }

    /**
     * Creates the map on first use and stores only ids that are found. An id that is missing is
     * searched again on every call.
     */
    override fun findCachedViewById(id: Int): View? {
        if (viewCache == null) viewCache = hashMapOf()

        val map = viewCache!!

        return map[id] ?: view?.findViewById<View>(id)?.also { map[id] = it }
    }
}
