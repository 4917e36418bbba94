// Stand-in for org.jetbrains.anko Async helpers under their R8 package p7: b = activityUiThread, uiThread.
package p7

import android.app.Activity
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.uiThread as ankoUiThread

fun <T : Activity> AnkoAsyncContext<T>.b(f: (T) -> Unit): Boolean = activityUiThread(f)

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean = ankoUiThread(f)
