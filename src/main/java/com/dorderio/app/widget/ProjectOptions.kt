/*
 * Shows a list dialog of actions for one project and lets the user rename it inline. onCreate
 * reads the project, restricted template, restrictions JSON and editor page from the arguments,
 * and getVisibleActions filters the Action values against that state. Clicking an action posts a
 * cmdExecuteAction event and dismisses the dialog, unless a rename request is still running; in
 * that case the action waits in pendingAction. A rename is sent as a PATCH when the name field
 * loses focus, and its response handler then runs any pending action.
 */
package com.dorderio.app.widget

import com.dorderio.app.utilities.Analytics
import android.os.Bundle
import android.view.View
import app.Network
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isRestricted
import com.dorderio.app.utilities.restrictionsDisabled
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.core.fragment.ListDialogFragment
import com.dorderio.core.util.animateVisibility
import com.dorderio.core.util.getJson
import com.dorderio.core.util.logName
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setOnDone
import com.dorderio.core.util.textString
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.dialog_project_options.*
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import com.dorderio.app.network.ServerResponse
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.base.dp
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.instanceId

class ProjectOptions : ListDialogFragment<Action>() {

    private lateinit var project: Project

    private var restrictedTemplate: RestrictedTemplate? = null

    private var restrictions: JSONObject? = null

    private var editorCurrentPage = 0

    override fun getScreenTitle() = "Project Options"
    override fun getProjectTitle() = project.title
    /**
     * View type 1 comes from getItemViewType and only marks SCHEDULE for users without pro, which
     * then gets the locked row layout.
     */
    override fun getItemLayout(viewType: Int) = if (viewType == 1) R.layout.item_locked_option else super.getItemLayout(viewType)
    override fun getItemViewType(position: Int) = if (isPro() || items[position] != Action.SCHEDULE) 0 else 1
    override fun getDialogLayout() = R.layout.dialog_project_options
    /**
     * Because && binds tighter than ||, the last CHANGE_TEMPLATE case needs both conditions. For
     * example, a restricted template with 3 pages, page adding restricted and the editor on page 4
     * still shows CHANGE_TEMPLATE.
     */
    override fun getVisibleActions() = Action.values().filter { action ->
        !(if (editorCurrentPage > 0) action.hiddenInEditor else action.hiddenOutsideEditor)
            && action.condition(project, restrictions, editorCurrentPage > 0)
            && (
                // A template may only be changed where page order or page count restrictions allow it
                action != Action.CHANGE_TEMPLATE
                || !project.isTemplate
                || restrictedTemplate == null || !restrictions.isRestricted("function_change_page_order")
                || restrictions.isRestricted("function_add_page") && editorCurrentPage > restrictedTemplate!!.pages!!.size
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument falls back to an empty Project, so project is always set before any
        // view or list callback uses it.
        project = arguments?.getJson("argProject", object : TypeToken<Project>() {}) ?: Project()
        restrictedTemplate = arguments?.getJson("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        val restrictions = arguments?.getString("argRestrictions")
        // A passed string is parsed, disabled restrictions give null, and otherwise an empty
        // object is used; the null case reaches action.condition and isRestricted unchanged.
        this.restrictions = if (restrictions != null) {
            JSONObject(restrictions)
        } else if (restrictionsDisabled()) {
            null
        } else {
            JSONObject()
        }
        // Bundle.getInt returns 0 for a missing key, so the fallback only applies when there are
        // no arguments at all.
        editorCurrentPage = arguments?.getInt("argEditorCurrentPage") ?: editorCurrentPage
    }

    override fun onItemClick(v: View, position: Int) {
        val action = items[position]

        Analytics.track(
            "Project option clicked",
            mapOf("option" to action.logName())
        )

        // Clearing focus first lets the focus listener start saving a changed name before the
        // progress check below decides whether to defer the click.
        etProjectName?.clearFocus()

        if (progress?.visibility != View.VISIBLE) {
            // The restrictions travel as a JSON string in extras and the instance id as the int
            // value.
            Event("cmdExecuteAction", extras = restrictions?.toString(), value = instanceId().toInt(), data = action).
                    post(0L)

            dismiss()
        } else {
            // Only the most recent click is kept; an earlier pending action is overwritten.
            pendingAction = items[position]
        }
    }

    // Picked while a new name is being saved, executed once saving is done
    var pendingAction: Action? = null

    /**
     * Refreshing after a pro unlock rebuilds the rows, so SCHEDULE drops its locked layout.
     */
    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdNotifyProUnlocked" -> {
                refreshList()
            }
        }
    }

    override fun onCreateView(state: Bundle?) {
        super.onCreateView(state)

        projects.textField.projectName.set(etProjectName)

        val view = contentView
        // Only the vertical padding becomes 8dp; the horizontal padding is kept.
        val padding = 8.dp
        view.setPadding(view.paddingLeft, padding, view.paddingRight, padding)

        // Raw PDF projects show a fixed title and cannot be renamed here.
        if (!project.isNotRawPdf) {
            tvTitle.visibility = View.VISIBLE
            etProjectName.visibility = View.GONE
        } else {
            tilName.counterMaxLength = 255
            // The counter appears only once the text reaches the 255-character limit.
            etProjectName.onTextChanged { s, _, _, _ ->
                tilName?.isCounterEnabled = s.length >= tilName?.counterMaxLength ?: 0
            }
            etProjectName.setText(project.title)
            etProjectName.clearFocus()
            etProjectName.setOnDone(null)
            etProjectName.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    etProjectName?.textString()?.let { name ->
                        if (name.length <= tilName?.counterMaxLength ?: 0) {
                            // An unchanged name, or a request already in flight, sends nothing.
                            if (name != project.title && progress?.visibility != View.VISIBLE) {
                                v.hideKeyboard()
                                progress?.animateVisibility(View.VISIBLE)

                                val json = JSONObject()
                                    .put("name", name)

                                // Every response hides progress and resets the field to
                                // project.title, which is the new name after a 200 and the old one
                                // otherwise. Any pending action then runs regardless of status:
                                // SETTINGS opens the settings screen directly, while other actions
                                // post the same event as onItemClick. The dialog is dismissed only
                                // when an action was pending.
                                val onSuccess: (ServerResponse<*>) -> Unit = { result ->
                                    if (result.status == 200) {
                                        project.name = name
                                        activity.cacheProject(project, notify = true)
                                        toast(R.string.finished)
                                    } else {
                                        toastError()
                                    }
                                    progress?.animateVisibility(View.GONE)
                                    etProjectName?.setText(project.title)

                                    pendingAction?.let { action ->
                                        if (action == Action.SETTINGS) {
                                            startActivity(
                                                activity?.intentFor<ProjectSettingsActivity>("argProject" to project.toJson())
                                            )
                                        } else {
                                            Event("cmdExecuteAction", extras = restrictions?.toString(), value = instanceId().toInt(), data = action)
                                                .post(0L)
                                        }
                                        dismiss()
                                    }
                                    pendingAction = null
                                }

                                // The request body holds only the new name and addresses the
                                // design by the company id and the project's encoded id.
                                FirestarterK<Any?>(activity, "brand/companies/${companyId()}/designs/${project.encodedId}", body = json.toJsonBody(), success = onSuccess, authToken = Network.authToken(), method = MethodType.PATCH)
                            }
                        }
                    }
                }
            }
        }
    }
}
