/*
 * Handles a tap on one bubble: a tap on the current target counts as a hit, while any other bubble
 * is removed and the seek bar drops by one. Either way a new round starts, all while holding the
 * game's bubble list as a lock.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.dorderio.menus.R

class BubbleClickListener(private val layout: FrameLayout, private val bubble: View, private val game: BubbleGame) : View.OnClickListener {
    override fun onClick(view: View?) {
        synchronized(game.bubbles) {
            val index = layout.indexOfChild(bubble)

            if (index == game.targetIndex) {
                game.onBubbleHit()
            } else {
                game.removeBubble(index)

                // Removing a child before the target shifts the target down, e.g. target 3 with
                // bubble 1 removed becomes target 2.
                if (index < game.targetIndex) {
                    game.targetIndex--
                }

                game.view!!.findViewById<SeekBar>(R.id.sbBubbles).run {
                    progress -= 1
                }
            }

            game.startGame()
        }
    }
}
