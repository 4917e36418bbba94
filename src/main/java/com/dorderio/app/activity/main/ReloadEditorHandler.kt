/*
 * On a reload message, shows loading progress unless it is already visible, then reloads the
 * design and passes AffectedPostsCheck to run after it.
 */
package com.dorderio.app.activity.main

import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject

class ReloadEditorHandler(val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(joReload: JSONObject?, jaVersion: JSONArray?, message: String?) {
        activity.run {
            if (!isShowingProgress())
                showProgress(R.string.loading)

            reloadDesign(true, AffectedPostsCheck(this@ReloadEditorHandler))
        }
    }
}
