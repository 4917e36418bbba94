package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.finishSetup
import com.dorderio.menus.R

/**
 * The contact-details step of the placeholders set-up (Screen.SETUP_PLACEHOLDERS_DETAILS, after the
 * images), shown in AccountSetupActivity: it lists the account's text placeholders (the details
 * templates are personalised with) with their values; the host's Next ends the set-up on the main
 * screen.
 */
class SetupPlaceholdersDetails : PlaceholderDetailsSetup() {
    override val screen = Screen.SETUP_PLACEHOLDERS_DETAILS
    override val layoutId = R.layout.setup_placeholders_details

    override fun getContentView(): View? = view?.findViewById(R.id.llContent)
    override fun getErrorView(): View? = view?.findViewById(R.id.llError)

    /** One line "key: values" per placeholder that is not an image (logo and image keys are the image steps'). */
    override fun setPlaceholders(placeholders: Map<String, Collection<String>>) {
        val list = getContentView() as? ViewGroup ?: return
        list.removeAllViews()
        placeholders.filterKeys { "logo" !in it && "image" !in it }.toSortedMap().forEach { (key, values) ->
            list.addView(TextView(list.context).apply { text = "$key: ${values.joinToString()}" })
        }
    }

    override fun onViewCreated(savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(savedInstanceState)
        activity?.let { Event("cmdSetNextEnabled", null, it.hashCode(), null, true).post() }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.key == "cmdSubmit" && event.senderId == activity?.hashCode()) activity?.finishSetup()
    }
}
