/*
 * Builds its form in code rather than from a layout: a name field, a team-shared checkbox, a save
 * button and a box that hosts the Team fragment. The project is parsed from the "argProject" JSON
 * extra. Save checks the name, then sends a PATCH. Only on status 200 does it update the in-memory
 * project, cache it and finish with RESULT_OK.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorderio.app.fragments.Team
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.gson
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import org.json.JSONObject

/**
 * A project's settings (opened from its options with "argProject"): its name, whether the team
 * shares it, and below them its sharing with each team member (Team). Save sends the changes
 * (PATCH brand/companies/{c}/designs/{encodedId}) and caches the project on success.
 */
class ProjectSettingsActivity : ToolbarActivity() {

    private lateinit var project: Project
    private lateinit var name: EditText
    private lateinit var teamShared: CheckBox

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Without the extra the screen finishes before any view is built, so the lateinit fields
        // are never read.
        project = intent.getStringExtra("argProject")?.let { gson.fromJson(it, Project::class.java) } ?: run { finish(); return }
        setTitle(R.string.settings)
        // 16 dp in pixels. At density 2.0 this is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        // The id lets Android restore the typed name when the activity is recreated.
        name = EditText(this).apply { id = R.id.etName; setText(project.title); hint = getString(R.string.name); isSingleLine = true }
        teamShared = CheckBox(this).apply { setText(R.string.team); isChecked = project.isTeamShared }
        val save = Button(this).apply { setText(R.string.save); setOnClickListener { save() } }
        container?.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(name)
            addView(teamShared)
            addView(save)
            // A height of 0 with weight 1 gives the fragment box all the space left below the
            // button.
            addView(FrameLayout(context).apply { id = R.id.flBox }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // After recreation the fragment manager brings the Team fragment back itself. Adding it
        // again would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.flBox, Team().apply {
                // Team gets the same raw project JSON this screen parsed.
                arguments = Bundle().apply { putString("argProject", intent.getStringExtra("argProject")) }
            }).commit()
    }

    private fun save() {
        val newName = name.text.toString().trim()
        // The trimmed name must be 1 to 255 characters. "   " trims to empty and is rejected.
        if (newName.isEmpty() || newName.length > 255) {
            name.error = getString(R.string.name)
            return
        }
        val body = JSONObject().put("name", newName).put("is_team_shared", teamShared.isChecked)
        // The local project changes only after the server accepts the change, so a failed request
        // leaves it untouched.
        FirestarterK<Any>(this, "brand/companies/${companyId()}/designs/${project.encodedId}", body = body.toJsonBody(), method = MethodType.PATCH) { response ->
            if (response.status == 200) {
                project.name = newName
                project.isTeamShared = teamShared.isChecked
                cacheProject(project)
                toast(R.string.finished)
                setResult(RESULT_OK)
                finish()
            } else toastError()
        }
    }
}
