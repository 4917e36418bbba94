package com.dorderio.app.model

import com.dorderio.core.activity.ToolbarActivity

// Helpers the project actions (model/RemoveYourselfAsCoCreatorCallback) call that the model does not offer yet.

/** Hides the progress shown for a request. */
fun ToolbarActivity.dismissProgress() = hideProgress()
