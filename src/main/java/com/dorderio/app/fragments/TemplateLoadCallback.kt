/*
 * Runs once the project for a chosen template is ready, and decides the editor's start page before
 * opening the editor. The start page is kept only in the CREATE flow. There, for brand templates
 * that restrict page-order changes, it is kept only when the project has two or more pages. Editor
 * params are passed only for a blank template or grid, or when a template id is set.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasRestriction
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.ListItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class TemplateLoadCallback(
    val outer: Templates,
    val restrictions: JSONObject?,
    val startAtPage: Ref.ObjectRef<Int?>,
    val position: Int,
    val item: ListItem,
    val itemView: View,
    val format: LayoutFormat?,
    val previewOverrideUrl: String?,
    val blankTemplateOrGrid: Boolean,
    val templateId: Ref.ObjectRef<Long?>,
    val editorParams: JSONObject?
) : Function3<Project?, String, Long, Unit> {
    override fun invoke(project: Project?, projectId: String, startTime: Long) {
        with(outer) {
            if (outer.flow == PickTemplateFlow.CREATE) {
                if (isBrandTemplates && hasRestriction(restrictions, "function_change_page_order")) {
                    // A null project counts as zero pages, so the start page is cleared.
                    if ((project?.pages?.size ?: 0) < 2)
                        startAtPage.element = null
                }
            } else
                startAtPage.element = null

            loadEditor(
                this@TemplateLoadCallback.position,
                this@TemplateLoadCallback.item,
                itemView,
                this@TemplateLoadCallback.format,
                false,
                project,
                previewOverrideUrl,
                blankTemplateOrGrid,
                if (blankTemplateOrGrid || this@TemplateLoadCallback.templateId.element != null) this@TemplateLoadCallback.editorParams else null,
                projectId,
                startAtPage.element,
                startTime
            )
        }
    }
}
