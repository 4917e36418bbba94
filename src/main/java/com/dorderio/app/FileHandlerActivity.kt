/*
 * Base for activities that receive a file through their launch intent and process it only once
 * sign-in and storage permissions allow. onCreate shows a loading dialog whose dismissal finishes
 * the activity, then calls handleFileIfAllowed. That method rejects an intent with neither data
 * nor EXTRA_STREAM, or sends a signed-out non-guest user to sign in and relaunches the same intent
 * afterwards, or checks read and write storage permissions. Subclasses supply handleFile and may
 * change the rationale text and whether sign-in is needed.
 */
package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.requestSignIn
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.menus.R
import com.dorderio.app.utilities.Constants
import com.dorderio.core.base.formatString as formatResourceString

abstract class FileHandlerActivity : ToolbarActivity() {
    /**
     * Counts calls that reach the permission check. Because onRequestPermissionsResult retries
     * only while this is below 3, the check runs at most three times.
     */
    var permissionAttempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgress(R.string.loading)
        progressDialog?.setOnDismissListener { finish() }

        handleFileIfAllowed()
    }

    override val layoutId get() = R.layout.activity_container_no_toolbar

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 5002 must match the request code passed to checkPermissions below. An empty
        // grantResults, which Android delivers for an interrupted request, triggers neither
        // branch.
        if (requestCode == 5002) {
            if (grantResults.anyDenied) {
                toast(formatResourceString(permissionRationale, Constants.product.displayName()))
                finish()
            } else if (grantResults.isNotEmpty() && permissionAttempts < 3)
                handleFileIfAllowed()
        }
    }

    fun handleFileIfAllowed() {
        if (intent.data == null && !intent.hasExtra(Intent.EXTRA_STREAM)) {
            toastResource(R.string.the_selected_file_seems_to_be_missing)
            finish()
        } else if (isSignInRequired() && !isSignedIn() && !isGuest()) {
            // Reopen this intent once the user has signed in
            requestSignIn(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in) {
                it.startActivity(intent)
            }

            // The sign-in callback relaunches this same intent from its own context, so this
            // instance ends here.
            finish()
        } else {
            ++permissionAttempts
            // handleFile runs here only when checkPermissions returns true; otherwise continuing
            // depends on the result for code 5002.
            if (checkPermissions(5002, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                handleFile()
        }
    }

    open val permissionRationale get() = R.string.s_need_access_to_your_downloads_folder_to_save_your_file

    open fun isSignInRequired() = true

    abstract fun handleFile()
}
