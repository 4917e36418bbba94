package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.model.TemplatePlaceholderGroup
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.copyPickedToCache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.showError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar
import config.ApiEndpoint
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Template automation: the user fills a template's placeholders (texts and images) and submits
 * them; the server then makes the branded content. An image placeholder's field opens the photo picker;
 * a picked device file is uploaded and the field takes its address. Images are first resized by the server
 * (`brand/companies/{company}/automations/resize`), and the set is submitted
 * (`brand/companies/{company}/automations`) once every resize has answered.
 *
 * Extras: argCompanyId, argOnboardingWorkspaceForCustomization, argAutomationType (a name of
 * [AutomationType]), argTemplateId, argPlaceholders (JSON array of groups {title, entries:[{key, type, value}]}).
 */
class TemplateAutomationActivity : ToolbarActivity() {

    val companyId: String get() = intent.getStringExtra("argCompanyId") ?: ""
    val onboardingWorkspace: String get() = intent.getStringExtra("argOnboardingWorkspaceForCustomization") ?: ""
    val automationType: AutomationType
        get() = intent.getStringExtra("argAutomationType")?.let { runCatching { AutomationType.valueOf(it) }.getOrNull() } ?: AutomationType.TEMPLATE

    lateinit var placeholderSections: List<TemplatePlaceholderGroup>
    private val fields = mutableMapOf<TemplatePlaceholder, EditText>()

    /** The image field whose picker is open. */
    private var picking: EditText? = null

    override fun onCreateView(savedInstanceState: Bundle?) {
        placeholderSections = parseGroups(intent.getStringExtra("argPlaceholders"))
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        placeholderSections.forEach { group ->
            form.addView(TextView(this).apply { text = group.title })
            group.entries.forEach { entry ->
                form.addView(EditText(this).apply {
                    hint = entry.key
                    setText(entry.value)
                    fields[entry] = this
                    if (entry.type == "image") {
                        isFocusable = false
                        setOnClickListener {
                            picking = this
                            // The activity's call: a view's own startActivityForResult answers the view
                            this@TemplateAutomationActivity.startActivityForResult(Intent(this@TemplateAutomationActivity, PhotoPickerActivity::class.java)
                                .putExtra("argMediaPickingFlow", MediaPickingFlow.LIBRARY_IMAGE.name), REQUEST_PICK_IMAGE)
                        }
                    }
                })
            }
        }
        form.addView(Button(this).apply {
            id = R.id.bNext
            setText(R.string.next)
            setOnClickListener { onSubmit() }
        })
        container?.addView(ScrollView(this).apply { addView(form) })
    }

    /** A picked address fills the field; a device file is uploaded first (cmdPhotoUploaded gives its address). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data?.takeIf { requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK } ?: return
        if (uri.scheme?.startsWith("http") == true) {
            picking?.setText(uri.toString())
            return
        }
        setProgressVisibility(View.VISIBLE)
        EditorUploader(this, listOf(Media().apply { path = copyPickedToCache(uri).path }), EditorUploader.PhotoResizingLogic.Original,
            null, MediaPickingFlow.LIBRARY_IMAGE, this).start()
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.value !== this) return
        when (event.key) {
            "cmdPhotoUploaded" -> picking?.setText(event.media?.url)
            "cmdPhotoUploadCancelled" -> showError()
            else -> return
        }
        setProgressVisibility(View.GONE)
    }

    /** Takes the entered values; images are resized first, the rest is submitted at once. */
    fun onSubmit() {
        fields.forEach { (entry, field) -> entry.value = field.text.toString().trim().ifEmpty { null } }
        val images = placeholderSections.flatMap { it.entries }.filter { it.type == "image" && !it.value.isNullOrEmpty() }
        setProgressVisibility(View.VISIBLE)
        if (images.isEmpty()) {
            submit(this, placeholderSections)
            return
        }
        val error = Ref.BooleanRef()
        val counter = Ref.IntRef().apply { element = images.size }
        images.forEach { entry ->
            entry.pendingResize = true
            val callback = ImageResizedCallback(placeholderSections, error, this, counter)
            FirestarterK<JSONObject>(this, "brand/companies/$companyId/automations/resize",
                JSONObject().put("url", entry.value).jsonBody(), env = ApiEndpoint.apiUrl()) {
                entry.pendingResize = false
                val url = it.result?.optString("url")?.takeIf { u -> u.isNotEmpty() }
                if (url != null) entry.value = url
                callback(url != null && it.status in 200..299, it)
            }
        }
    }

    /** Shows [text] in a snackbar of [color] with the [action] button; [customize] gets its view. */
    fun showSnackbar(text: CharSequence, duration: Int, color: Int, action: String, customize: (View) -> Unit): Snackbar =
        Snackbar.make(container ?: window.decorView, text, duration).also { bar ->
            bar.view.setBackgroundColor(color)
            bar.setAction(action) { bar.dismiss() }
            customize(bar.view)
            bar.show()
        }

    /** Shows [item] (attached to the snackbar) at [position]. */
    fun showInSnackbar(item: View, position: Int) {
        item.visibility = View.VISIBLE
    }

    companion object {
        private const val REQUEST_PICK_IMAGE = 9202

        private fun JSONObject.jsonBody() = toString().toRequestBody("application/json".toMediaType())

        fun parseGroups(json: String?): List<TemplatePlaceholderGroup> {
            val array = json?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
            return (0 until array.length()).map { i ->
                val group = array.getJSONObject(i)
                val entries = group.optJSONArray("entries") ?: JSONArray()
                TemplatePlaceholderGroup(group.optString("title"), (0 until entries.length()).map { j ->
                    entries.getJSONObject(j).let { TemplatePlaceholder(it.optString("key"), it.optString("type", "text"), it.optString("value").ifEmpty { null }) }
                })
            }
        }

        /** Submits the filled placeholders; on success the "creating content" snackbar shows and onboarding goes on. */
        fun submit(activity: TemplateAutomationActivity, sections: List<TemplatePlaceholderGroup>) {
            val placeholders = JSONArray()
            sections.flatMap { it.entries }.forEach { placeholders.put(JSONObject().put("key", it.key).put("type", it.type).put("value", it.value ?: JSONObject.NULL)) }
            val body = JSONObject().put("type", activity.automationType.name.lowercase())
                .put("template", activity.intent.getStringExtra("argTemplateId") ?: JSONObject.NULL)
                .put("workspace", activity.onboardingWorkspace).put("placeholders", placeholders)
            FirestarterK<JSONObject>(activity, "brand/companies/${activity.companyId}/automations", body.jsonBody(), env = ApiEndpoint.apiUrl()) {
                activity.setProgressVisibility(View.GONE)
                if (it.status in 200..299) {
                    activity.createSubmitSnackbar(it.result?.optString("name")?.takeIf { n -> n.isNotEmpty() })
                    activity.finishOnboarding(false)
                } else activity.showError()
            }
        }
    }
}

/** A resize the server refused: a usage limit shows its notice, anything else the error. */
internal class ResizeFailureHandler(val activity: TemplateAutomationActivity, val result: ApiResponse<out JSONObject>) : (Boolean) -> Unit {
    override fun invoke(limitReached: Boolean) {
        activity.setProgressVisibility(View.GONE)
        if (!limitReached) activity.showError()
    }
}
