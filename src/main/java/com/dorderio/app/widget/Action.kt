package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.core.fragment.PickerItem
import com.dorderio.menus.R
import org.json.JSONObject

/**
 * The rows of the project options dialog (ProjectOptions). Picking one posts cmdExecuteAction with
 * the action as data; the screen that opened the dialog carries it out (UserProjects).
 */
enum class Action(
    override val titleResId: Int?,
    private val text: String? = null,
    override val iconResId: Int? = null,
    val hiddenInEditor: Boolean = false,
    val hiddenOutsideEditor: Boolean = false
) : PickerItem {
    SCHEDULE(R.string.schedule_post, iconResId = R.drawable.ic_schedule_24dp),
    CHANGE_TEMPLATE(null, "Change template", hiddenOutsideEditor = true),
    COPY_LINK(null, "Copy link"),
    SETTINGS(R.string.settings),
    DELETE(R.string.action_delete, hiddenInEditor = true),
    // A scheduled post's options (ScheduledPostOptions; Schedule carries them out)
    EDIT_POST(R.string.edit), DUPLICATE_POST(R.string.duplicate), POST_NOW(R.string.post_now), DELETE_POST(R.string.action_delete);

    override val title: String? get() = text

    /** Whether the action applies to [project] (raw PDFs have no viewer link, template changes need a template). */
    fun condition(project: Project, restrictions: JSONObject?, inEditor: Boolean): Boolean = when (this) {
        SCHEDULE, COPY_LINK -> project.isNotRawPdf
        CHANGE_TEMPLATE -> inEditor && project.isNotRawPdf
        SETTINGS -> project.isNotRawPdf && project.isOwnedByCurrentUser
        DELETE -> true
        EDIT_POST, DUPLICATE_POST, POST_NOW, DELETE_POST -> false
    }
}
