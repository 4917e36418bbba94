package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.CustomFormatSelection
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.withArgs
import formats.Format as Format2

/**
 * A format category of Create (Screen.FORMATS, for the category named by the "item" argument): a row
 * of its formats, and the templates of the selected one ([pageLimit]) below. A custom format of the
 * category is created blank (cmdFormatSelected for this screen's activity, CustomFormatSelection).
 */
class Formats : ScreenFragment(), CustomFormatSelection {

    override val screen: Screen get() = Screen.FORMATS

    override val hostActivity: ToolbarActivity? get() = toolbarActivity()
    override var retryClicked = false

    /** The category shown. */
    var format: Format2? = null

    val formats: List<LayoutFormat> get() = format?.formats ?: emptyList()

    /** The selected format's index. */
    var pageLimit = 0

    private var row: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = arguments?.getString("item")
        format = Cache.formatsCache?.let { array ->
            (0 until array.length()).map { gson.fromJson(array.getJSONObject(it).toString(), Format2::class.java) }
                .firstOrNull { it.name == key || it.title == key }
        }
        val toOpen = arguments?.getString("argFormatToOpen")
        pageLimit = savedInstanceState?.getInt("pageLimit") ?: formats.indexOfFirst { it.key == toOpen }.coerceAtLeast(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val row = LinearLayout(context).also { row = it }
        formats.forEachIndexed { i, f ->
            row.addView(Button(context).apply {
                text = f.label
                setOnClickListener { select(i) }
            })
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(HorizontalScrollView(context).apply { addView(row) })
            addView(FrameLayout(context).apply { id = CONTENT_ID },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) select(pageLimit)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("pageLimit", pageLimit)
    }

    /** Shows the templates of the format at [index]; a custom format is created blank at once. */
    fun select(index: Int) {
        val f = formats.getOrNull(index) ?: return
        pageLimit = index
        if (f.isCustom) {
            Event("cmdFormatSelected", id = activity?.hashCode() ?: 0, data = f).send()
            return
        }
        val templates = Screen.TEMPLATES.create().withArgs(
            "argLayoutFormat" to gson.toJson(f),
            "argPickTemplateFlowType" to (arguments?.getSerializable("argPickTemplateFlowType")),
            "search_query" to arguments?.getString("search_query")
        )
        childFragmentManager.beginTransaction().replace(CONTENT_ID, templates).commitNowAllowingStateLoss()
    }

    /** A search suggestion naming one of the formats selects it. */
    fun onSuggestionClick(suggestion: String) {
        val i = formats.indexOfFirst { suggestion.startsWith(it.label) }
        if (i >= 0) select(i)
    }

    override fun onEventMainThread(event: Event) {
        super<CustomFormatSelection>.onEventMainThread(event)
    }

    companion object {
        private val CONTENT_ID = View.generateViewId()
    }
}
