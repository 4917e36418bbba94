package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import okhttp3.FormBody

/**
 * Saves the user's details [fields] (key to value) to the account; on success they replace the cached
 * values and [onSuccess] runs, otherwise [onError] gets the error (true: handled, no error dialog).
 */
fun Activity.updateUserDetails(vararg fields: Pair<String, String>, onError: (Throwable?) -> Boolean, onSuccess: () -> Unit) =
    (this as android.content.Context).updateUserDetails(*fields, onFailure = { if (!onError(null)) showError() }, onSuccess = onSuccess)

/** Whether [restrictions] (a brand's restriction flags) turns on the restriction [key]. */
fun hasRestriction(restrictions: org.json.JSONObject?, key: String): Boolean = restrictions?.optBoolean(key, false) == true
