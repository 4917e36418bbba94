package com.dorderio.app.activity.main

import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.fromJson
import com.google.gson.reflect.TypeToken
import config.ApiEndpoint
import org.json.JSONObject

/** Where the page previews of the design come from: the server's JPEG of a page (append the 1-based page number). */
val DesignEditorActivity.previewUrl: String?
    get() = project?.encodedId?.takeIf { it.isNotEmpty() }?.let { "${ApiEndpoint.current.apiUrl()}design/generatejpegonthefly/$it/" }

/** What the user may change in the design (a brand-restricted design allows less). */
val DesignEditorActivity.restrictions: JSONObject
    get() = JSONObject().put("editing_restricted", editingRestricted)

/** The brand template the design is restricted to ("argRestrictedTemplate"), if any. */
val DesignEditorActivity.restrictedTemplate: RestrictedTemplate?
    get() = intent.getStringExtra("argRestrictedTemplate").fromJson(object : TypeToken<RestrictedTemplate>() {})
