/*
 * After a design reload, fetches scheduled posts when checking is allowed and any ids are tracked,
 * with CheckAffectedScheduledPosts as the callback; otherwise it finishes the reload at once.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.canCheckScheduledPosts
import com.dorderio.app.utilities.fetchScheduledPosts

class AffectedPostsCheck(val reload: ReloadEditorHandler) : () -> Unit {
    override fun invoke() {
        if (canCheckScheduledPosts() && reload.activity.scheduledPostIds.isNotEmpty()) {
            // A single id is queried by design_id; several ids are queried by project_id.
            reload.activity.fetchScheduledPosts(true, arrayOf(if (reload.activity.scheduledPostIds.size == 1) "design_id=${reload.activity.scheduledPostIds.first()}" else "project_id=${reload.activity.projectId}"), CheckAffectedScheduledPosts(reload.activity))
        }
        else {
            reload.activity.finishReload()
        }
    }
}
