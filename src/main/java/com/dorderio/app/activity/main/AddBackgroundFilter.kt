/*
 * Refreshes the background element when the editor calls back. It acts only when elements holds a
 * background and elementActions has no FlipAll entry. Then it asks the activity for background
 * elements and writes the first one with a url into both elements and initialElements. After that
 * it rebuilds the layers and sends a cmdAddLayers event filtered by the element's id. With no such
 * element, it only selects the background in the web canvas. params, result and error are never
 * read.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject
import web.callEditor as callJavascript

class AddBackgroundFilter(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(params: JSONObject?, result: JSONArray?, error: String?) {
        // The FlipAll check skips the whole refresh while that action is recorded, including the
        // request.
        if (activity.elements.any { it.type == ElementType.background } &&
            activity.elementActions.none { it.type == ElementActionType.FlipAll }
        ) {
            activity.requestElements("background") { backgrounds ->
                    val indexOfBackground = activity.elements.indexOfFirst { it.type == ElementType.background }

                    // The index is found inside the callback, so it reflects the list when the
                    // background data arrives; a list without a background leaves everything
                    // unchanged.
                    if (indexOfBackground > -1) {
                        // Entries whose url is null are skipped, so only an element that has an
                        // image replaces the current one.
                        val updatedBackground = backgrounds.firstOrNull { it.url != null }

                        if (updatedBackground != null) {
                            // Replace the background in both element lists
                            activity.elements[indexOfBackground] = updatedBackground
                            val indexOfBackgroundHistoric = activity.initialElements.indexOfFirst { it.type == ElementType.background }

                            // initialElements may lack a background even though elements has one;
                            // in that case only the live list changes.
                            if (indexOfBackgroundHistoric > -1) {
                                activity.initialElements[indexOfBackgroundHistoric] = updatedBackground
                            }

                            // The layers are rebuilt only after both lists hold the new element,
                            // so they show the replacement.
                            activity.updateLayers(activity.currentLayers())

                            Event(
                                "cmdAddLayers",
                                filter = updatedBackground.id,
                                data = listOf(updatedBackground)
                            ).send(0L)
                        } else {
                            // Without a usable image, just select the background in the canvas
                            activity.findEditorFragment()?.apply {
                                // Inside apply, the WebView is looked up in the fragment's view,
                                // which must not be null here, and the fragment is then refreshed.
                                view!!.findViewById<WebView?>(R.id.webView)?.callJavascript("select", "background")
                                refresh()
                            } ?: run {
                                // With no editor fragment, the WebView is looked up directly in
                                // the activity's own layout.
                                activity.findViewById<WebView?>(R.id.webView)?.callJavascript("select", "background")
                            }
                        }

                    }
                }
        }
    }
}
