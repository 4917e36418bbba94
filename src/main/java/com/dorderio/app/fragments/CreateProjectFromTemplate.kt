package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import org.json.JSONObject

/**
 * One create-project request of the templates screen (Templates.createProjectFromTemplate's
 * arguments), which its response helpers (CreateProjectCreditsHandler, CreateProjectRetryDialog) read
 * and repeat.
 */
internal class CreateProjectFromTemplate(
    val templates: Templates,
    val position: Int,
    val templateId: Long?,
    val formatId: Long,
    val premium: Boolean,
    val usingCredit: Int,
    val joParams: JSONObject,
    val action: (Project?, String, Long) -> Unit
)
