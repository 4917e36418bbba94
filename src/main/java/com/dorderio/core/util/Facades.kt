package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Locale

/** The general helpers under the name the callers use (HelpersKt.getObject ...). */
object HelpersKt {
    @JvmStatic fun <T> getObject(bundle: Bundle, key: String, type: TypeToken<T>): T? = bundle.getObject(key, type)
    @JvmStatic fun <T> getJson(bundle: Bundle?, key: String, type: TypeToken<T>): T? = bundle?.getObject(key, type)
    // As JSON text (Bundle's own hidden putObject would take the call otherwise).
    @JvmStatic fun putObject(bundle: Bundle, key: String, value: Any?) = bundle.putString(key, value?.let { jsonString(it) })
    @JvmStatic fun putJson(bundle: Bundle, key: String, value: Any?) = putObject(bundle, key, value)
    @JvmStatic fun toJson(value: Any): String = value.toJson()
    /** A key made of a name: lower case, words joined by '_'. */
    @JvmStatic fun toKey(name: String): String = name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_')
    @JvmStatic fun dismissSafely(dialog: DialogInterface?) { dialog?.dismissSafely() }
    @JvmStatic fun startServiceCompat(context: Context, intent: Intent) = com.dorderio.core.util.startServiceCompat(context, intent)
    @JvmStatic fun launchJob(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchSafe(block)
}

/** Toasts under the name the callers use (ToasterKt.toast). */
object ToasterKt {
    @JvmStatic fun toast(context: Context?, resId: Int) = context?.toast(resId)
    @JvmStatic fun toast(context: Context?, text: CharSequence?) = context?.toast(text)
    @JvmStatic fun toast(fragment: Fragment?, resId: Int) = fragment?.toast(resId)
    @JvmStatic fun toast(fragment: Fragment?, text: CharSequence?) = fragment?.toast(text)
}

/** The alert helpers under the name the callers use (AppCompatDialogsKt.alert ...). */
object AppCompatDialogsKt {
    @JvmStatic fun alert(fragment: Fragment, message: CharSequence?, title: CharSequence?, init: AlertCompat<AlertDialog>.() -> Unit) =
        fragment.requireContext().alertCompat(message, title, init)
    @JvmStatic fun alert(context: Context, message: CharSequence?, title: CharSequence?, init: AlertCompat<AlertDialog>.() -> Unit) =
        context.alertCompat(message, title, init)
    @JvmStatic fun createAlert(context: Context, message: CharSequence?, title: CharSequence?, init: AlertCompat<AlertDialog>.() -> Unit) =
        context.alertCompat(message, title, init)
    @JvmStatic fun show(alert: AlertCompat<AlertDialog>): AlertDialog? = alert.show()
    @JvmStatic fun showDialog(alert: AlertCompat<AlertDialog>): AlertDialog? = alert.show()
}
