package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import types.StringListType

/** Opens [url] in a chooser titled [titleRes] that offers [packages] first; false when nothing can open it. */
@JvmName("openUrlWith") fun openUrl(context: Context, url: String?, titleRes: Int = 0, vararg packages: String): Boolean {
    if (url.isNullOrEmpty()) return false
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    val intent = if (titleRes == 0) view else Intent.createChooser(view, context.getString(titleRes))
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, packages.map { Intent(view).setPackage(it) }.toTypedArray())
    return try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } catch (e: Exception) { false }
}

@JvmName("alertDialogFor") fun alertDialog(fragment: Fragment, init: AlertCompat<AlertDialog>.() -> Unit) = alertDialog(fragment.requireContext(), init)
@JvmName("showSafelyCompat") fun <D : AlertDialog> showSafely(dialog: AlertCompat<D>): D? = dialog.show()
@JvmName("asLabelOf") fun asLabel(value: String): String = value.lowercase().replace('_', ' ')
@JvmName("readStringList") fun readObject(prefs: SharedPreferences, key: String, type: StringListType): MutableList<String> =
    prefs.readObject(key, type)?.toMutableList() ?: mutableListOf()
@JvmName("setBackgroundColorResOf") fun setBackgroundColorRes(view: View, resId: Int) = view.setBackgroundColorRes(resId)
