// Stand-in for org.jetbrains.anko (Async.kt): doAsync on a background pool, uiThread/activityUiThread back on the main thread.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

internal object BackgroundExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "anko-async").apply { isDaemon = true } }
    val mainHandler = Handler(Looper.getMainLooper())

    fun onMain(f: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
    }
}

/** Runs [task] off the main thread; a throwable goes to [exceptionHandler] (or is rethrown on the worker). */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else throw t
        }
    }
}

/** Runs [f] on the main thread with the receiver, unless it has been collected; returns false then. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    BackgroundExecutor.onMain { f(ref) }
    return true
}

/** Like [uiThread], but skips a finishing activity. */
fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(f: (T) -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    BackgroundExecutor.onMain { if (!activity.isFinishing) f(activity) }
    return true
}

fun Context.runOnUiThread(f: Context.() -> Unit) = BackgroundExecutor.onMain { f() }
