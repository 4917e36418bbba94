/*
 * Shows one name field, filled with the current company's name, and a Save button. Saving trims
 * the name and flags an empty one in place. Otherwise it sends a PATCH with the name to the
 * company's server record. On a 2xx answer it swaps the cached company for a copy with the new
 * name and needs_setup false, sets RESULT_OK and closes. Any other status shows an error alert and
 * the screen stays open.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.dorderio.app.Dorderio
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.currentCompany
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dp
import com.dorderio.core.util.alertCompat
import com.dorderio.menus.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Names the workspace after a business subscription whose company still needs its setup (opened by
 * UpgradeBusinessActivity, request 1122). The server keeps the name; RESULT_OK once it did.
 */
class UpdateWorkspaceActivity : ToolbarActivity() {

    lateinit var etName: EditText

    override fun onCreateView(savedInstanceState: Bundle?) {
        setTitle(R.string.name)
        etName = EditText(this).apply { setHint(R.string.name); setText(currentCompany()?.name.orEmpty()) }
        val save = Button(this).apply { setText(R.string.save); setOnClickListener { save() } }
        container?.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp, 24.dp, 24.dp, 24.dp)
            addView(etName)
            addView(save)
        })
    }

    private fun save() {
        // With no current company there is nothing to patch, so the screen closes without setting
        // a result.
        val company = currentCompany() ?: return finish()
        val name = etName.text.toString().trim()
        // The field shows an error and no request is sent.
        if (name.isEmpty()) return etName.setError(getString(R.string.name))
        showProgress()
        val body = JSONObject().put("name", name).toString().toRequestBody("application/json".toMediaType())
        FirestarterK<JSONObject>(this, "brand/companies/${company.id}", body, method = MethodType.PATCH, callback = { response ->
            hideProgress()
            if (response.status in 200..299) {
                // The new JSONObject is parsed from the old one's text, so the cached object's own
                // JSON is left unchanged.
                Dorderio.company = JSONObject(company.json.toString()).put("name", name).put("needs_setup", false)
                setResult(RESULT_OK)
                finish()
            } else alertCompat(getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)).show()
        })
    }
}
