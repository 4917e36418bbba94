package com.dorderio.core.util

import android.os.Bundle
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.doAsync

/** Reads a [T] stored as JSON under [key] (see putObject). */
inline fun <reified T> Bundle.getObject(key: String): T? = getObject(key, object : TypeToken<T>() {})

/** Reads a list stored as JSON under [key]. */
inline fun <reified T> Bundle.getList(key: String): List<T>? = getObject<List<T>>(key)

/** [Drawable.scale] for a drawable that may be missing. */
fun android.graphics.drawable.Drawable?.scale(size: Int): android.graphics.drawable.Drawable? = this?.scale(size)

/** Runs [task] in the background; inside it uiThread { } gets back to the main thread with the receiver. */
fun <T> T.runAsync(task: org.jetbrains.anko.AnkoAsyncContext<T>.() -> Unit) = doAsync(exceptionHandler = { t -> android.util.Log.e("runAsync", "Background task failed", t) }, task = task)
