/*
 * Maps the editor's selected-elements JSON into String/Int pairs via ElementsFromJson and hands
 * them to the activity with the double-tap flag. When ignoreNextSelection is set, it skips exactly
 * one selection and resets the flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.mapJsonTo
import org.json.JSONArray

class SelectionHandler(val activity: DesignEditorActivity) : (Boolean, JSONArray) -> Unit {
    fun onSelectedOrDoubleTappedElement(isDoubleTap: Boolean, jaSelectedElements: JSONArray) {
        if (activity.ignoreNextSelection)
            activity.ignoreNextSelection = false
        else {
            // Any open snackbar is dismissed before the new selection is handled.
            activity.snackbarReference?.get()?.dismiss()

            val elements = ArrayList<Pair<String, Int>>()
            jaSelectedElements.mapJsonTo(elements, ElementsFromJson(activity, true))
            activity.onElementsSelected(
                elements,
                isDoubleTap
            )
        }
    }

    override fun invoke(isDoubleTap: Boolean, jaSelectedElements: JSONArray) {
        onSelectedOrDoubleTappedElement(isDoubleTap, jaSelectedElements)
    }
}
