/*
 * Sends every message to logcat under one tag. The overloads and aliases differ only in priority
 * and in whether a throwable is handed to Log as its own argument or turned into text by
 * stackTrace. Message-only calls log a null message as the text "null".
 */
package com.dorderio.core.util

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The app's log: messages and exceptions go to logcat under the tag "Dorderio". Priorities are
 * android.util.Log's (2 verbose ... 6 error). report/reportException/logException are for
 * failures worth looking at; they are logged as errors.
 */
object Logger {
    private const val TAG = "Dorderio"

    /**
     * No priority given means debug.
     */
    @JvmStatic fun log(message: String?) { Log.d(TAG, message.toString()) }
    /**
     * The priority passes through unchanged: log(6, m) logs as an error.
     */
    @JvmStatic fun log(priority: Int, message: String?) { Log.println(priority, TAG, message.toString()) }
    /**
     * Only the stack trace is logged, and a null throwable logs an empty message.
     */
    @JvmStatic fun log(priority: Int, t: Throwable?) { Log.println(priority, TAG, stackTrace(t)) }
    @JvmStatic fun log(message: String?, t: Throwable?) { Log.d(TAG, message, t) }

    @JvmStatic fun debug(message: String?) { Log.d(TAG, message.toString()) }
    @JvmStatic fun info(message: String?) { Log.i(TAG, message.toString()) }
    @JvmStatic fun info(t: Throwable?) { Log.i(TAG, stackTrace(t)) }
    @JvmStatic fun warn(message: String?) { Log.w(TAG, message.toString()) }
    @JvmStatic fun warn(message: String?, t: Throwable?) { Log.w(TAG, message, t) }
    @JvmStatic fun warn(t: Throwable?) { Log.w(TAG, stackTrace(t)) }
    /**
     * Despite its name, this logs at the given priority.
     */
    @JvmStatic fun warn(priority: Int, t: Throwable?) = log(priority, t)
    @JvmStatic fun warning(message: String?) = warn(message)
    @JvmStatic fun error(message: String?) { Log.e(TAG, message.toString()) }
    @JvmStatic fun error(t: Throwable?) { Log.e(TAG, stackTrace(t)) }
    @JvmStatic fun error(message: String?, t: Throwable?) { Log.e(TAG, message, t) }

    @JvmStatic fun i(message: String?) = info(message)
    @JvmStatic fun w(message: String?) = warn(message)
    @JvmStatic fun e(message: String?) = error(message)
    @JvmStatic fun e(message: String?, t: Throwable?) = error(message, t)
    @JvmStatic fun e(t: Throwable?) = error(t)

    /**
     * These log the stack trace alone at error priority, without a message.
     */
    @JvmStatic fun report(t: Throwable?) = error(t)
    @JvmStatic fun reportException(t: Throwable?) = error(t)
    @JvmStatic fun logException(t: Throwable?) = error(t)
    /**
     * Unlike logException(t), this uses the caller's priority.
     */
    @JvmStatic fun logException(priority: Int, t: Throwable?) = log(priority, t)

    /** The stack trace of [t] as text ("" for null). */
    @JvmStatic fun stackTrace(t: Throwable?): String =
        if (t == null) "" else StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
}

fun log(priority: Int, t: Throwable?) = Logger.log(priority, t)
fun log(message: String?) = Logger.log(message)
fun log(priority: Int, message: String?) = Logger.log(priority, message)
fun logThrowable(priority: Int, t: Throwable?) = Logger.log(priority, t)
fun logException(priority: Int, t: Throwable?) = Logger.log(priority, t)
fun logException(t: Throwable?) = Logger.logException(t)
