package com.dorderio.app.fragments.editor

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.AlertCompat
import config.AppConfig

// What the element pickers call on shared classes, kept beside them.

/** A dialog built only by [init] (its view and buttons). */
fun Fragment.alertCompat(init: AlertCompat<AlertDialog>.() -> Unit): AlertCompat<AlertDialog> =
    AlertCompat<AlertDialog>(requireContext()).apply(init)

/** Opens the user's mail app at [address], through a chooser titled [chooserTitle]; [extras] go into the body. */
fun Context.sendEmail(address: String, chooserTitle: Int, vararg extras: Pair<String, Any?>) {
    val intent = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:$address"))
        .putExtra(Intent.EXTRA_TEXT, extras.joinToString("\n") { "${it.first}: ${it.second}" })
    startActivity(Intent.createChooser(intent, getString(chooserTitle)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** A short message; [unique] replaces the one showing instead of queueing behind it. */
private var shownToast: android.widget.Toast? = null
fun Context?.toast(text: CharSequence, unique: Boolean) {
    val ctx = this ?: return
    if (unique) shownToast?.cancel()
    shownToast = android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_SHORT).also { it.show() }
}

/** Whether the toolbar's search field has the focus. */
val ToolbarActivity.isSearchOpen: Boolean get() = currentFocus is android.widget.EditText

fun AppConfig.Companion.contactEmail(): String = config.AppStrings.supportEmail
fun AppConfig.Companion.appName(): String = current.brandName()
fun AppConfig.Companion.shutterstockLicenseUrl(): String = "https://www.shutterstock.com/license"
