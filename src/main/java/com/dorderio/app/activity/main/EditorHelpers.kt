package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import com.dorderio.app.model.ElementActionType
import com.dorderio.core.util.Logger
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.showWithResult
import com.dorderio.menus.R
import model.ScheduledPost
import org.jetbrains.anko.doAsync
import pages.Page

/** An action the element panel offers for the selection; [value] is its state (e.g. whether all are flipped). */
class ElementAction(val type: ElementActionType, var value: Boolean = false) {
    fun computeValue(activity: DesignEditorActivity): Boolean = when (type) {
        ElementActionType.FlipAll -> activity.elements.all { it.flippedHorizontally || it.flippedVertically }
        else -> value
    }
}

/** The page gave no history version: nothing is compared. */
internal class DesignEditorActivityCompareStoredHistoryVersionWithCurrent11(
    private val compare: DesignEditorActivityCompareStoredHistoryVersionWithCurrent1
) : () -> Unit {
    override fun invoke() = Logger.w("No history version from the editor")
}

/** Reads the stored version of [page] off the UI thread, then offers to restore it. */
internal class DesignEditorActivityRestoreHistoryVersion1(
    private val activity: DesignEditorActivity, private val page: Page, private val version: Int
) : Runnable {
    override fun run() {
        activity.doAsync(task = RestoreHistoryVersion(activity, page, version))
    }
}

/** Restore: the stored version replaces the page in the editor. */
class RestoreHistoryVersionRestoreAction(private val alert: RestoreHistoryVersionAlert) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val prompt = alert.outer
        Logger.info("User requested to restore version ${prompt.outer.version}")
        alert.activity.restorePageVersion(prompt.outer.page, prompt.svg)
    }
}

/**
 * After a reload: scheduled posts that use the design may show an old version. When there are any,
 * the user is offered the comparison screen to update them.
 */
class CheckAffectedScheduledPosts(private val activity: DesignEditorActivity) : (Set<ScheduledPost>?) -> Unit {
    override fun invoke(posts: Set<ScheduledPost>?) {
        activity.finishReload()
        if (posts.isNullOrEmpty() || activity.isFinishing) return
        activity.alertCompat(R.string.update_recommended, if (posts.size == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts) {
            positiveButton(R.string.update_action) {
                activity.startActivity(Intent().setClassName(activity, "com.dorderio.app.activity.main.ProjectScheduleComparisonActivity")
                    .putExtra("argProject", activity.project?.let { jsonString(it) })
                    .putExtra("item", jsonString(posts.toList())))
            }
            negativeButton(android.R.string.cancel)
        }.showWithResult()
    }
}

/**
 * Runs [action] on the design as the server has it: its printable flag is fetched first and cached
 * with the project (DesignEditorActivityDoWithCleanProjectTryCatchAll1), then the action goes on.
 */
internal class DesignEditorActivityDoWithCleanProject1(val activity: DesignEditorActivity, val action: DesignEditorActivity.ActionOnSave) : () -> Unit {
    override fun invoke() {
        val id = activity.projectIdArg ?: return activity.continueWithAction(action, false)
        com.dorderio.app.network.FirestarterK<org.json.JSONObject?>(activity, "brand/companies/${com.dorderio.app.utilities.companyId()}/designs/$id",
            env = config.ApiEndpoint.active.brandApiUrl()) { DesignEditorActivityDoWithCleanProjectTryCatchAll1(this)(it) }
    }
}
