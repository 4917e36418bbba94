/*
 * Turns a layout format picked in a format chooser into a new design on the server, then opens the
 * design editor on it. An implementing screen supplies its host activity and a retry flag.
 * onEventMainThread reacts only to this host's "cmdFormatSelected" event and either prompts
 * sign-up or calls createProjectFrom. createProjectFrom posts the format plus the current folder,
 * caches the returned design and hands it to a callback. On failure it walks a retry-then-support
 * path that shares retryClicked across attempts.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.util.Log
import com.dorderio.app.Server
import com.dorderio.app.model.CurrentFolder
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.cacheProject
import com.dorderio.app.model.storeInCache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.ServerResponse
import com.dorderio.app.network.trimForLog
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.checkExternalConnection
import com.dorderio.app.utilities.checkInternalConnection
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.handledSessionError
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.projectFromJson
import com.dorderio.app.utilities.promptSignUp
import com.dorderio.app.utilities.showSupportError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.resString
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.logException
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.startActivity
import com.dorderio.core.util.toJSON
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import java.net.HttpURLConnection.HTTP_CREATED
import org.json.JSONException
import org.json.JSONObject

interface CustomFormatSelection {

    /**
     * Nullable, and every UI call goes through ?., so with no host the dialogs, toasts and
     * navigation are skipped.
     */
    val hostActivity: ToolbarActivity?
    var retryClicked: Boolean

    @Throws(JSONException::class)
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdFormatSelected") {
            val activity = hostActivity
            // The event id must equal the host's hashCode, so only the screen that opened the
            // chooser reacts to the selection.
            if (activity != null && event.id == activity.hashCode()) {
                val layoutFormat = event.obj as LayoutFormat
                if (isSignedIn()) {
                    // A positive format id sends only "format". Zero or a negative id counts as
                    // custom and sends width, height and unit under "custom_format"; for example,
                    // id 0 with width 1080 and height 1920 sends those two numbers plus the unit.
                    createProjectFrom(
                        joParams = if (layoutFormat.id > 0L)
                            jsonObject().put("format", layoutFormat.id)
                        else
                            JSONObject().put(
                                "custom_format",
                                jsonObject()
                                    .put("width", layoutFormat.width)
                                    .put("height", layoutFormat.height)
                                    .put("unit", layoutFormat.unit)
                            )
                    ) { project, projectId, folderId ->
                        Event("cmdDestroyEditor").send()
                        // argProject is null when the response did not parse into a Project, and
                        // the editor still gets the id and the chosen size for its blank preview.
                        hostActivity?.startActivity<DesignEditorActivity>(
                            "argProjectId" to projectId,
                            "argProject" to project?.toJsonString(),
                            "argFolderId" to folderId,
                            "argPreviewBlankSize" to Size(
                                layoutFormat.width,
                                layoutFormat.height
                            ).toJSON(),
                            "argCreatedFromTemplate" to true,
                            "argReopenAppOnFinish" to true
                        )

                        // Only an implementer that is itself an Activity reports RESULT_OK and
                        // closes; any other implementer leaves its screen open.
                        if (this is Activity) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                } else {
                    // The sign-up prompt's callback finishes the implementer only if it is an
                    // Activity.
                    hostActivity?.promptSignUp(R.string.sign_up_today_and_start_designing_right_away, { (this as? Activity)?.finish() })
                }
                // Runs whether or not the user is signed in and before the request completes, so
                // analytics never reflects the outcome.
                logFormatSelected(layoutFormat)
            }
        }
    }

    fun createProjectFrom(
        joParams: JSONObject = jsonObject(),
        action: (project: Project?, projectId: String, folderId: Long) -> Unit
    ) {
        val folderId = CurrentFolder.id()
        // Zero means no current folder, so the key is left out. joParams is changed in place, and
        // a retry passes the same object back in.
        if (folderId != 0L) {
            joParams.put("folder", folderId)
        }

        // Shown again by the retry button before the connectivity checks.
        hostActivity?.showProgress(R.string.processing)

        FirestarterK(hostActivity,
            endpoint = "brand/companies/%s/designs".format(companyId()),
            body = jsonRequestBody(joParams),
            env = Server.baseUrl(),
            post = true
        ) { response: ServerResponse<JSONObject?> ->
            val result = response.result
            // Only HTTP 201 with a body counts as success; any other status, including 200, takes
            // the error path.
            if (response.status == HTTP_CREATED && result != null) {
                // getString throws JSONException when "encoded_id" is missing.
                val projectId = result.getString("encoded_id")
                val project = projectFromJson(result, flags = 7)?.apply { newlyCreated = true }

                if (project != null) {
                    // The raw response is cached under this design's own endpoint URL.
                    storeInCache(
                        Server.baseUrl() + "brand/companies/%1\$s/designs/%2\$s".format(
                            companyId(),
                            projectId
                        ), result
                    )
                    hostActivity?.cacheProject(project, folderId, notify = true)
                }
                // Runs even when project is null, but not once the host is no longer alive.
                if (hostActivity?.isAlive() == true)
                    action(project, projectId, folderId)
            } else if (!handledSessionError(hostActivity) && hostActivity?.isAlive() == true) {
                val connectionError = response.connectionError
                // For example, a 500 status gives "create_project_500".
                val reason = "create_project_" + response.status
                // Connection failures are logged as warnings, and all other failures as errors.
                logException(
                    if (connectionError) Log.WARN else Log.ERROR,
                    Exception("Could not create project with format $joParams: ${response.status} - ${trimForLog(result.toString())}")
                )

                // Connection problems offer a retry first, and support once a retry has been made
                if (connectionError && retryClicked) {
                    hostActivity?.offerSupport(reason, resString(R.string.please_check_your_connection))
                } else if (connectionError) {
                    hostActivity?.alertCompatCustom(
                        R.string.please_check_your_internet_connection_and_try_again
                    ) {
                        // Checks external connectivity first, then internal. retryClicked is set
                        // after the internal check whatever its result, so the next connection
                        // failure goes straight to support.
                        positiveButton(R.string.retry) {
                            hostActivity?.showProgress(R.string.processing)
                            hostActivity?.checkExternalConnection { successExternal ->
                                if (successExternal) {
                                    hostActivity?.checkInternalConnection { successInternal ->

                                        retryClicked = true

                                        if (successInternal)
                                            // Recurses with the same parameters and callback, so a
                                            // second failure re-enters the branches above.
                                            createProjectFrom(joParams, action)
                                        else if (hostActivity?.isAlive() == true)
                                            hostActivity?.offerSupport(reason, resString(R.string.please_check_your_connection))
                                    }
                                } else if (hostActivity?.isAlive() == true)
                                    // A failed external check only shows a toast and leaves
                                    // retryClicked unchanged.
                                    toast(hostActivity, R.string.please_check_your_connection)
                            }
                        }

                        cancelButton { /* Allow cancelling this */ }
                    }.showDialog()
                } else {
                    // Failures that are not connection errors skip the retry and go straight to
                    // support.
                    hostActivity?.showSupportError(reason, message = R.string.failed_to_create_project_from_template_please_contact_s)
                }
            }
        }
    }

    fun logFormatSelected(format: LayoutFormat) {
        // Custom formats are reported as "custom" instead of their key, and a missing unit is
        // reported as "unknown".
        Analytics.track(
            "Selected create format",
            mapOf(
                Pair("id", if (format.isCustom) "custom" else format.key),
                Pair("width", format.width.toString()),
                Pair("height", format.height.toString()),
                Pair("unit", format.unit ?: "unknown")
            )
        )
    }
}
