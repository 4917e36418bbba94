package com.dorderio.app.activity.main

/** Leaves crop mode when the editor reports it ended, then takes the element the editor selected. */
class HideCropControls(private val activity: DesignEditorActivity) {
    fun onElementSelected(id: String?) {
        activity.hideCropControls()
        ElementSelectedHandler(activity)(id)
    }
}
