/*
 * Shorthands forwarding to Logger; logDebug appends the extras joined by spaces without a
 * separator first, so logDebug("a", 1, 2) logs "a1 2".
 */
package com.dorderio.core.util

fun logError(message: String?) = Logger.error(message)
fun logError(t: Throwable?) = Logger.error(t)
fun logWarning(message: String?) = Logger.warn(message)
fun logWarning(t: Throwable?) = Logger.warn(t)
fun logInfo(message: String?) = Logger.info(message)
fun logDebug(message: String?, vararg more: Any?) = Logger.debug(if (more.isEmpty()) message else message + more.joinToString(" "))
fun logVerbose(message: String?) = Logger.log(2, message)
