@file:JvmName("FragmentArgsKt")

package com.dorderio.core.util

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.dorderio.core.activity.ToolbarActivity

/** Adds [pairs] to [fragment]'s arguments (Java form of withArgs). */
fun <F : Fragment> withArgs(fragment: F, vararg pairs: Pair<String, Any?>): F = fragment.withArgs(*pairs)

/** This fragment's arguments, created when it has none. */
val Fragment.args: Bundle get() = arguments ?: Bundle().also { arguments = it }
@JvmName("argsOf") fun Fragment.args(): Bundle = args
@JvmName("argumentsOf") fun args(fragment: Fragment): Bundle = fragment.args

/** Whether this fragment is attached to an activity that is not finishing. */
val Fragment.isAttached: Boolean get() = isAdded && activity?.isFinishing == false
@JvmName("isAttachedNow") fun Fragment.isAttached(): Boolean = isAttached

/** Whether this fragment (its activity) is still usable. */
val Fragment.isAlive: Boolean get() = isAdded && activity?.let { !it.isFinishing && !it.isDestroyed } == true
@JvmName("isAliveNow") fun isAlive(fragment: Fragment): Boolean = fragment.isAlive

/** Whether this is at least started. */
val Fragment.isActive: Boolean get() = isAdded && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
@JvmName("isActiveNow") fun Fragment.isActive(): Boolean = isActive
val Activity.isActive: Boolean get() = !isFinishing && !isDestroyed

/** The "index" argument (-1 when absent). */
val Fragment.indexArg: Int get() = arguments?.getInt("index", -1) ?: -1
@JvmName("getArgIndex") fun Fragment.indexArg(): Int = indexArg
@JvmName("indexArgOf") fun indexArg(fragment: Fragment): Int = fragment.indexArg

/** Puts [item] as the "item" argument. */
fun Fragment.putItem(item: String?) = args.putString("item", item)
@JvmName("setArgItem") fun putItem(fragment: Fragment, item: String?) = fragment.putItem(item)

/** Java helpers for fragments. */
object FragmentUtils {
    @JvmStatic fun getArgs(fragment: Fragment): Bundle = fragment.args
    @JvmStatic fun setMode(fragment: Fragment, mode: String?) = fragment.args.putString("mode", mode)
    @JvmStatic fun args(fragment: Fragment): Bundle = fragment.args
    @JvmStatic fun requireArgs(fragment: Fragment): Bundle = fragment.requireArguments()
    @JvmStatic fun isAlive(fragment: Fragment?): Boolean = fragment?.isAlive == true
    @JvmStatic fun isReady(fragment: Fragment?): Boolean = fragment?.let { it.isAlive && it.view != null } == true
    @JvmStatic fun toolbarActivity(fragment: Fragment?): ToolbarActivity? = fragment?.activity as? ToolbarActivity
    @JvmStatic fun getToolbarActivity(fragment: Fragment?): ToolbarActivity? = toolbarActivity(fragment)
    @JvmStatic fun activity(fragment: Fragment?): FragmentActivity? = fragment?.activity
    @JvmStatic fun hideProgress(fragment: Fragment?) { toolbarActivity(fragment)?.hideProgress() }
    /** The activity request the fragment waited on ("pendingRequest" argument) has its answer. */
    @JvmStatic fun clearPendingRequest(fragment: Fragment) { fragment.arguments?.remove("pendingRequest") }
}

/** Hides the hosting activity's progress dialog. */
fun Fragment.hideProgress() { (activity as? ToolbarActivity)?.hideProgress() }
