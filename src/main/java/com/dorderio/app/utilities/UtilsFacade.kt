package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.File

/** The app helpers under the class name their Java and Kotlin callers use (`UtilsKt.openStorePage(...)`). */
object UtilsKt {
    fun showTip(activity: Activity, prefsKey: String, titleRes: Int, messageRes: Int, builder: com.dorderio.core.util.AlertBuilder.(android.content.DialogInterface?) -> Unit) =
        activity.showTip(prefsKey, titleRes, messageRes, builder)
    /** The picker events its screen acts on itself: a picked media ends the picker with it as the result. */
    @JvmStatic fun handleEvent(activity: Activity, event: com.dorderio.app.model.Event) = handlePickerEvent(activity, event)

    /**
     * Opens the plan upgrade for [reason] with request 1122, whose result UnlockSchedulerActivity
     * hands back to its caller. Java calls it in the default-argument form (the last value is the mask).
     */
    @JvmStatic
    fun startUpgrade(activity: Activity?, reason: String, purchaseFlow: Boolean, licenseFlow: Boolean, mask: Int) {
        val a = activity ?: return
        a.startActivityForResult(Intent().setClassName(a, "com.dorderio.app.activity.UpgradeOfferActivity")
            .putExtra("reason", reason).putExtra("purchaseFlow", purchaseFlow).putExtra("licenseFlow", licenseFlow), 1122)
    }

    /** Lets the user pick a font file (request 9003). */
    @JvmStatic fun pickFontFile(fragment: Fragment) = com.dorderio.app.utilities.pickFontFile(fragment)

    /** Uploads the font file the user picked to the brand kit. */
    @JvmStatic fun uploadPickedFont(activity: Activity, data: Intent?, arguments: android.os.Bundle?) =
        com.dorderio.app.utilities.uploadPickedFont(activity, data, arguments)

    @JvmStatic
    fun openUpgrade(activity: Activity?, reason: String, business: Boolean, forResult: Boolean, flags: Int) =
        startUpgrade(activity, reason, business, forResult, flags)

    /** The app's store page. */
    @JvmStatic
    fun openStorePage(context: Context, packageName: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }

    /** Shares the file at [path] with [app] (any app when null). */
    @JvmStatic
    fun shareFile(context: Context, app: App?, path: String) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
        val intent = Intent(Intent.ACTION_SEND).setType(context.contentResolver.getType(uri) ?: "*/*")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (app != null) intent.setPackage(app.packageName)
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic
    fun showErrorMessage(activity: Activity?) = activity.showError()

    /** Whether the user's company admin allows [permission]. */
    @JvmStatic
    fun hasPermission(permission: String): Boolean = isAllowed(permission)

    /** Asks a signed-out user to sign in (from a fragment of [activity]). */
    @JvmStatic
    fun promptSignIn(fragment: Fragment?, activity: FragmentActivity?, reason: String?, flags: Int) {
        val a = activity ?: fragment?.activity ?: return
        a.requestSignIn(com.dorderio.menus.R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)
    }
}
