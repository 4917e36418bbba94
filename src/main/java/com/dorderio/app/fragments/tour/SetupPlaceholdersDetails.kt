package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.finishSetup
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.toBody
import com.dorderio.menus.R
import org.json.JSONObject

/**
 * The contact-details step of the placeholders set-up (Screen.SETUP_PLACEHOLDERS_DETAILS, after the
 * images), shown in AccountSetupActivity: it lets the user edit the account's text placeholders (the
 * details templates are personalised with); the host's Next stores the edited ones as the brand kit's
 * CONTENT texts for their keys, then ends the set-up on the main screen.
 */
class SetupPlaceholdersDetails : PlaceholderDetailsSetup() {
    override val screen = Screen.SETUP_PLACEHOLDERS_DETAILS
    override val layoutId = R.layout.setup_placeholders_details

    /** Each detail's field by key, with the value it showed. */
    private val fields = mutableMapOf<String, Pair<String, EditText>>()

    override fun getContentView(): View? = view?.findViewById(R.id.llContent)
    override fun getErrorView(): View? = view?.findViewById(R.id.llError)

    /** A label and a field per placeholder that is not an image (logo and image keys are the image steps'). */
    override fun setPlaceholders(placeholders: Map<String, Collection<String>>) {
        val list = getContentView() as? ViewGroup ?: return
        list.removeAllViews()
        fields.clear()
        placeholders.filterKeys { "logo" !in it && "image" !in it }.toSortedMap().forEach { (key, values) ->
            list.addView(TextView(list.context).apply { text = key })
            list.addView(EditText(list.context).apply { hint = key; setText(values.joinToString()); fields[key] = text.toString() to this })
        }
    }

    /** Stores each edited detail as the kit's CONTENT text for its key (made or changed), then runs [done]; a failure shows the error and stays. */
    private fun saveDetails(done: () -> Unit) {
        val edited = fields.filter { (_, field) -> field.second.text.toString() != field.first }
        if (edited.isEmpty()) return done()
        val kit = BrandKitContext.defaultPlaceholderContext()
        setProgressVisibility(View.VISIBLE)
        kit.loadAssets(BrandKitAssetType.CONTENT, lifecycleActivity) { loaded ->
            var pending = edited.size
            var failed = false
            val answered = { ok: Boolean ->
                failed = failed || !ok
                if (--pending == 0) {
                    setProgressVisibility(View.GONE)
                    if (failed) showError() else done()
                }
            }
            if (!loaded) {
                pending = 1
                answered(false)
            } else edited.forEach { (key, field) ->
                val entry = kit.contentFor(key)
                val body = JSONObject().put("type", "CONTENT").put("key", key).put("text", field.second.text.toString())
                FirestarterK<Any?>(lifecycleActivity, BrandKitAssetType.CONTENT.endpoint(kit.scope()) + (entry?.let { "/${it.id}" } ?: ""), body.toBody(),
                    kit.authToken(), method = if (entry == null) MethodType.POST else MethodType.PATCH) { answered(it.data != null) }
            }
        }
    }

    override fun onViewCreated(savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(savedInstanceState)
        activity?.let { Event("cmdSetNextEnabled", null, it.hashCode(), null, true).post() }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.key == "cmdSubmit" && event.senderId == activity?.hashCode()) saveDetails { activity?.finishSetup() }
    }
}
