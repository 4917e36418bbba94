@file:JvmName("PermissionsKt")

package com.dorderio.core.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/** Whether any of [grantResults] was denied. */
fun anyDenied(grantResults: IntArray): Boolean = grantResults.any { it != PackageManager.PERMISSION_GRANTED }
val IntArray.anyDenied: Boolean get() = anyDenied(this)
fun hasDenied(grantResults: IntArray): Boolean = anyDenied(grantResults)
fun permissionsDenied(grantResults: IntArray): Boolean = grantResults.isEmpty() || anyDenied(grantResults)

/**
 * True when [permissions] are all granted; otherwise asks for the missing ones (the answer comes
 * to onRequestPermissionsResult with [requestCode]) and returns false.
 */
fun checkPermissions(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
    val missing = activity.declared(permissions).filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isEmpty()) return true
    activity.requestPermissions(missing.toTypedArray(), requestCode)
    return false
}
fun checkOrRequest(fragment: Fragment, requestCode: Int, permissions: Array<String>): Boolean =
    checkPermissions(fragment, requestCode, *permissions)

fun requestPermissionsIfNeeded(activity: Activity, requestCode: Int, vararg permissions: String): Boolean =
    checkPermissions(activity, requestCode, *permissions)

fun checkPermissions(fragment: Fragment, requestCode: Int, vararg permissions: String): Boolean {
    val context = fragment.context ?: return false
    val missing = context.declared(permissions).filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isEmpty()) return true
    @Suppress("DEPRECATION")
    fragment.requestPermissions(missing.toTypedArray(), requestCode)
    return false
}
/** Those of [permissions] the manifest asks for on this Android version (one declared up to an older maxSdkVersion is never asked). */
private fun android.content.Context.declared(permissions: Array<out String>): List<String> {
    val requested = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
    return permissions.filter { it in requested }
}
fun requestPermissionIfNeeded(fragment: Fragment, requestCode: Int, permission: String): Boolean =
    checkPermissions(fragment, requestCode, permission)
fun requestPermissionIfNeeded(activity: Activity, requestCode: Int, permission: String): Boolean =
    checkPermissions(activity, requestCode, permission)
fun Fragment.requestReadWritePermission(requestCode: Int, permission: String): Boolean = checkPermissions(this, requestCode, permission)
fun Activity.requestReadWritePermission(requestCode: Int, permission: String): Boolean = checkPermissions(this, requestCode, permission)
