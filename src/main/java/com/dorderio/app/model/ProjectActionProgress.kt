package com.dorderio.app.model

import com.dorderio.core.activity.ToolbarActivity

// The progress of a project action (model/RemoveYourselfAsCoCreatorCallback) on its screen.

/** Hides the progress shown for a request. */
fun ToolbarActivity.dismissProgress() = hideProgress()
