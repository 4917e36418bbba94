/*
 * Pairs each named transition with the four framework animation resources a fragment transaction
 * takes: enter, exit, pop enter and pop exit.
 */
package com.dorderio.core.fragment

/** Animations of a fragment transaction: entering, exiting, and the reverse on pop. */
enum class Transition(val enter: Int, val exit: Int, val popEnter: Int, val popExit: Int) {
    /**
     * OPEN, FADE and TOP all use the same fade-in and fade-out pair in both directions.
     */
    OPEN(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out),
    FADE(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out),
    RIGHT(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right),
    LEFT(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right),
    TOP(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
}
