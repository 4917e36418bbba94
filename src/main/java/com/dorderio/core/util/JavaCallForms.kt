package com.dorderio.core.util

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import types.StringListType
import android.os.Bundle
import com.google.gson.reflect.TypeToken

/** Runs [show] (which shows its own toast) only while there is a [context]. */
@JvmName("toastLazyAction")
fun toastLazy(context: Context?, show: Function0<Unit>) {
    if (context != null) show()
}

@JvmName("toastResourceFrom") fun toastResource(fragment: Fragment?, resId: Int): Toast? = toastResource(fragment?.context, resId)
@JvmName("toastTextFrom") fun toastText(fragment: Fragment?, text: CharSequence?): Toast? = toastText(fragment?.context, text)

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

/** The object stored as JSON under [key] of [bundle]. */
fun <T> getObject(bundle: Bundle, key: String, type: TypeToken<T>): T? = bundle.getObject(key, type)

/** The root view of [fragment]'s activity. */
fun rootView(fragment: androidx.fragment.app.Fragment?): android.view.View? = rootView(fragment?.activity)

/** A stored list; empty when none is stored. */
@JvmName("readList")
fun <T> SharedPreferences.readObject(key: String, type: TypeToken<List<T>>): List<T> = getString(key, null).fromJson(type) ?: emptyList()

/** The object [json] holds, or null. */
fun <T> fromJson(json: String?, type: TypeToken<T>): T? = json.fromJson(type)
