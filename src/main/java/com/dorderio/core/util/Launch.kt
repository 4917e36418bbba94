/*
 * Builds and starts activity intents whose extras are packed by bundleOf, opens a mail composer,
 * and sets view padding. Every ActivityLauncher entry funnels into createIntent, and @JvmStatic
 * lets Java call them as static methods. The padding helpers keep the sides they do not name.
 */
package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import android.view.View

/** Intents for, and starts of, the app's activities and services with extras. */
object ActivityLauncher {
    /**
     * A null extras array adds no bundle; bundleOf throws IllegalArgumentException for a value
     * type it cannot store.
     */
    @JvmStatic
    fun createIntent(context: Context, cls: Class<*>, extras: Array<out Pair<String, Any?>>? = null): Intent =
        Intent(context, cls).apply { if (extras != null) putExtras(bundleOf(*extras)) }
    @JvmStatic
    fun create(context: Context, cls: Class<*>, extras: Array<out Pair<String, Any?>>? = null): Intent = createIntent(context, cls, extras)
    @JvmStatic
    fun start(context: Context, cls: Class<*>, extras: Array<out Pair<String, Any?>>? = null) = context.startActivity(createIntent(context, cls, extras))
    @JvmStatic
    fun launch(context: Context, cls: Class<*>, extras: Array<out Pair<String, Any?>>? = null) = start(context, cls, extras)
    @JvmStatic
    fun startActivity(context: Context, cls: Class<*>, extras: Array<out Pair<String, Any?>>? = null) = start(context, cls, extras)
}

/** Opens the mail app on a new message. */
fun Context.sendEmail(address: String, subject: String?, text: String?) {
    // ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
    // With no mail app, ActivityNotFoundException (a RuntimeException) is logged as a warning
    // instead of crashing.
    try { startActivity(intent) } catch (e: RuntimeException) { Logger.warn(e) }
}

fun View.setUniformPadding(padding: Int) = setPadding(padding, padding, padding, padding)
@JvmName("applyPadding") fun setUniformPadding(view: View, padding: Int) = view.setUniformPadding(padding)
fun View.setPaddingTop(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)
@JvmName("setPaddingTopOf") fun setPaddingTop(view: View, top: Int) = view.setPaddingTop(top)
