/*
 * Runs a reaction-time game in a FrameLayout of bubble views, and the number of bubbles follows
 * the seek bar. startGame picks a random bubble and, after a random delay, shows its overlay and
 * starts a clock. A tap on that bubble reports the elapsed time through BubbleClickListener and
 * compares it with a best time stored per bubble count. targetIndex, startTime and
 * pendingStartAction are shared by the scheduling, the click handling and the seek bar callbacks.
 * Views are set up in onCreateView, and rounds start when the screen becomes visible.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Analytics
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import com.dorderio.app.Screen
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.Circles
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.doOnLayoutChange
import com.dorderio.core.util.inflate
import com.dorderio.core.util.listenForLayoutChanges
import com.dorderio.core.util.toast
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.menus.R
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.formatNumber as decimalString
import com.dorderio.core.base.formatString as format
import com.dorderio.core.base.formatNumber as numberString
import com.dorderio.core.base.set as saveLong
import common.setUpLayout
import com.dorderio.core.base.resString as string
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toolbarActivity
import java.util.Random
import kotlin.math.min
import kotlin.math.sqrt

class BubbleGame : ScreenFragment(), SeekBar.OnSeekBarChangeListener, Circles {
    override val screen = Screen.BUBBLE_GAME

    private var startTime = 0L
    /**
     * Holds the most recently scheduled activation, and delayed callbacks compare against it by
     * identity.
     */
    private var pendingStartAction: (() -> Unit)? = null
    /**
     * Child index of the highlighted bubble in the container, or -1 when no target is active.
     */
    var targetIndex = -1
    /**
     * Also used as the lock in BubbleClickListener and exposed as CIRCLES.
     */
    val bubbles = mutableListOf<Circles.Circle>()

    override val CIRCLES: List<Circles.Circle>
        get() = bubbles

    companion object {
        private val random = Random()
    }

    /**
     * sqrt(nextDouble*4+1) lies in [1, about 2.24), so on a portrait phone (divisor 8) the radius
     * is about 0.125 to 0.28. Landscape tablets use 20 and other cases 14.
     */
    private fun addBubble() = view?.findViewById<FrameLayout?>(R.id.container)?.run {
        // Random radius, divided by a factor that depends on the screen
        val c = createCircle(this, sqrt(random.nextDouble() * 4 + 1) / (
                if (isLandscape && isTablet) 20 else if (!isLandscape && !isTablet) 8 else 14
                ))
        val ll: View = inflate(R.layout.item_bubble)
        val lp = ll.layoutParams
        // Margins come from the circle's placement and must be set before addView.
        c.applyMargins(lp as ViewGroup.MarginLayoutParams)
        ll.findViewById<View>(R.id.vSelector).layoutParams.apply {
            (c.radius * Circles.CircleSizes.bubbleSize).toInt().let {
                width = it
                height = it
            }
        }
        // The listener keeps the view itself, so its index is looked up at click time after
        // earlier removals.
        ll.setOnClickListener(BubbleClickListener(this, ll, this@BubbleGame))
        addView(ll)
    }

    /**
     * Returns the caught Throwable instead of throwing it, or null on success. min() keeps the
     * list index in range, e.g. i=5 with three entries removes entry 2.
     */
    fun removeBubble(i: Int): Throwable? = try {
        view!!.findViewById<FrameLayout>(R.id.container).removeViewAt(i)
        bubbles.removeAt(min(i, bubbles.lastIndex))
        null
    } catch (t: Throwable) {
        logThrowable(Log.ERROR, t)
        t
    }

    fun onBubbleHit() {
        // Elapsed nanoseconds divided by 1000 gives microseconds, which is the unit stored in
        // preferences.
        val time = (System.nanoTime() - startTime) / 1000
        // The seek bar count becomes part of the key, so each bubble count keeps its own best
        // time.
        val bubbles = view!!.findViewById<SeekBar>(R.id.sbBubbles).progress

        // Microseconds to seconds, e.g. 1,234,567 becomes 1.234567 before formatting.
        val seconds = (time / 1_000_000.0).decimalString
        val e = userPrefs()
        val k = "prefsKeyTimeForBubbles$bubbles"
        val record = e.getLong(k, -1L)

        // A stored value of -1 means no time has been saved yet, so this is the first time, which
        // is not flagged as a new record.
        if (record < 0L) {
            Analytics.track("Bubble hit", mapOf("total" to bubbles.toString(),
                "seconds" to seconds, "new_record" to false.toString()))

            toast(R.string.s_seconds.format(seconds))
            e.saveLong(k, time)

            updateRecord(bubbles, seconds)
        } else if (time < record) {
            Analytics.track("Bubble hit", mapOf("total" to bubbles.toString(),
                "seconds" to seconds, "new_record" to true.toString()))

            toast(R.string.new_record.string + "\n" + R.string.s_seconds.format(seconds))
            e.saveLong(k, time)

            setTimeText(seconds, newRecord = true)
        } else {
            toast(R.string.s_seconds.format(seconds))

            view!!.findViewById<TextView>(R.id.tvTime).apply {
                setTextColor(0xFFFFFFFF.toInt())
            }
        }
    }

    /**
     * Defaults are evaluated in order, so fromTime reads the key for the bubbles value. It is null
     * when nothing is stored, and otherwise the stored microseconds shown as seconds.
     */
    private fun updateRecord(
        bubbles: Int = view!!.findViewById<SeekBar>(R.id.sbBubbles).progress,
        fromTime: String? = userPrefs().let {
            val k = "prefsKeyTimeForBubbles$bubbles"
            val record: Long = it.getLong(k, -1L)
            if (record < 0L) null else (record / 1_000_000.0).decimalString
        },
        newRecord: Boolean = false
    ) {
        setTimeText(fromTime, newRecord)
    }

    /**
     * A null seconds value hides the time icon and shows the help text. Otherwise the time is
     * shown, in orange when it is a new record.
     */
    private fun setTimeText(seconds: String?, newRecord: Boolean) {
        view!!.findViewById<TextView>(R.id.tvTime).apply {
            setTextColor(if (newRecord) colorOf(R.color.orange) else 0xFFFFFFFF.toInt())
            text = seconds
        }
        view!!.findViewById<ImageView>(R.id.ivTime).apply {
            visibility = seconds?.let { View.VISIBLE } ?: View.GONE
        }
        view!!.findViewById<TextView>(R.id.tvSeconds).apply {
            // Formats with an empty argument so only the unit text appears.
            text = seconds?.let { R.string.s_seconds.format("") }
        }
        view!!.findViewById<TextView>(R.id.tvHelp).apply {
            visibility = seconds?.let { View.GONE } ?: View.VISIBLE
        }
    }

    fun startGame() {
        // Fades out the previous target's overlay and clears the clock before picking a new one.
        if (targetIndex > -1) {
            view?.findViewById<FrameLayout?>(R.id.container)?.getChildAt(targetIndex)?.let {
                it.findViewById<View>(R.id.vOverlay).animate()?.alpha(0f)
            }

            targetIndex = -1
            startTime = 0L
        }

        // Cancels any earlier scheduled activation, even when no new one follows.
        pendingStartAction = null
        if (view!!.findViewById<SeekBar>(R.id.sbBubbles).progress > 0) {
            if (view!!.findViewById<FrameLayout>(R.id.container).childCount > 0) {
                val nextTarget = random.nextInt(view!!.findViewById<FrameLayout>(R.id.container).childCount)

                val init = {
                    targetIndex = nextTarget
                    view?.findViewById<FrameLayout?>(R.id.container)?.getChildAt(nextTarget)?.let {
                        it.findViewById<View>(R.id.vOverlay).alpha = 1f
                    }
                    startTime = System.nanoTime()
                }

                pendingStartAction = init
                // The delay is nextInt(3000) plus 2000, so it is 2000 to 4999 ms.
                runDelayed(random.nextInt(3_000) + 2_000L) {
                    // Skip if another target was scheduled in the meantime
                    if (pendingStartAction == init)
                        init()
                }
            } else {
                // With no children yet, waits for a layout pass that has some and then tries
                // again.
                view!!.findViewById<FrameLayout>(R.id.container).listenForLayoutChanges(this, { childCount > 0 }) {
                    startGame()
                }
            }
        }
    }

    // Lifecycle -------------------------------------------------------------------------------------------------------

    override val layoutId = R.layout.fragment_bubble_game

    override fun onCreateView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.bClose).setOnClickListener {
            pager?.selectPage(0)
            toolbarActivity?.showToolbar(true)
        }

        view!!.findViewById<FrameLayout>(R.id.container).apply {
            setUpLayout()
            // Starts empty, and the layout listener below then fills the container up to the seek
            // bar count.
            removeAllViews()
            doOnLayoutChange(this@BubbleGame) {
                val s = view!!.findViewById<SeekBar>(R.id.sbBubbles)
                // Each layout pass adds only the bubbles still missing, so the count stays the seek bar's.
                for (i in childCount until s.progress) addBubble()
            }
        }

        view!!.findViewById<SeekBar>(R.id.sbBubbles).setOnSeekBarChangeListener(this)
        // Called with all defaults, so it shows the stored best for the current count.
        updateRecord()
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible) {
            // Rounds start only when this screen becomes visible to the user.
            startGame()
        }
    }

    // SeekBar.OnSeekBarChangeListener

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    /**
     * Only the label and the shown record change while dragging; bubbles are added or removed when
     * the touch is released.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        view!!.findViewById<TextView>(R.id.tvBubbles).apply {
            text = progress.numberString
        }
        updateRecord()
    }

    /**
     * Brings the child count to the progress by adding bubbles or removing them from the end, then
     * starts a new round.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        while (view!!.findViewById<FrameLayout>(R.id.container).childCount < seekBar.progress) {
            addBubble()
        }

        while (view!!.findViewById<FrameLayout>(R.id.container).childCount > seekBar.progress) {
            removeBubble(view!!.findViewById<FrameLayout>(R.id.container).childCount - 1)
        }

        startGame()
    }
}
