/*
 * Shows a fixed set of options for an editor element, either as a one-column text list or as an
 * image grid, and reports the picked option as an event. onCreate chooses the content type from an
 * index argument and reads the options, either as JSON option objects or as a plain string array
 * stored under the same key. Those item strings feed both the thumbnails and the row views. Text
 * gets label rows, and every other type gets image cells with a placeholder and rounded corners. A
 * click sends cmdElementSelected with the item, the content type, the matching option and a vector
 * flag.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.dp as dpToPx
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.ui
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.applyRoundedCorners
import com.dorderio.core.util.getFromJson
import com.dorderio.core.util.withPlaceholder
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.args
import com.dorderio.core.util.indexArg as getArgIndex
import org.json.JSONObject

class RestrictedPicker : RecyclerFragment<String>() {
    companion object {
        const val unusedIndex = 0
    }

    override val layoutId: Int
        get() = R.layout.fragment_static_list

    override val screen = Screen.RESTRICTED_PICKER

    override val isMediaType get() = contentType.let { it == RestrictedContentType.image || it == RestrictedContentType.video }

    override fun canRefresh() = false
    override fun onNoOp() {}

    /**
     * Text until onCreate replaces it from the index argument.
     */
    private var contentType = RestrictedContentType.text

    private var options: List<EditorElement.Option> = emptyList()

    /**
     * One string per row; for media an item may be a JSON object string rather than a plain value.
     */
    private var items: List<String> = emptyList()

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpRecycler(savedInstanceState)

        if (showThumbs) displayThumbs()

        val padding = 4.dpToPx
        rv.setPadding(padding, padding, padding, padding)

        // With no items to show, the keyboard is hidden after a 100 ms delay.
        if (items.isEmpty()) {
            ui(delay = 100L) {
                hideKeyboard()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The index argument is used as the enum ordinal, so it must fall within
        // RestrictedContentType.values().
        contentType = RestrictedContentType.values()[getArgIndex()]
        options = args().getFromJson("argOptions", object : TypeToken<List<EditorElement.Option>>() {}) ?: options
        // Values of the JSON options are used when there are any; otherwise the same key must hold
        // a string array, since the !! throws if it is absent.
        items = if (options.isNotEmpty()) {
            options.map { it.value }
        } else {
            args().getStringArray("argOptions")!!.toList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val spanCount: Int
        get() = when (contentType) {
            // The column count is the display width divided by the cell size, and never less than
            // 1. For example, a width of 1080 gives 10 columns when not wide and 9 when wide.
            RestrictedContentType.image, RestrictedContentType.video -> (displaySize.x /
                    if (wideScreen) 120
                    else 100).coerceAtLeast(1)
            RestrictedContentType.text -> 1
            else -> if (extraWideScreen)
                if (inPortait) 9 else 6
            else if (wideScreen)
                if (inPortait) 6 else 4
            else
                if (inPortait) 3 else 2
        }

    override val thumbnails: List<String>
        get() = when (contentType) {
            // A string containing '{' is parsed as JSON and its thumb_src is used, or "" if that
            // key is missing; any other string is used as it is.
            RestrictedContentType.image, RestrictedContentType.video ->
                items.map { if (it.contains('{')) JSONObject(it).optString("thumb_src") else it }
            else ->
                items
        }

    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<String> =
        when (contentType) {
            RestrictedContentType.text -> TextOptionViewHolder(v)
            else -> ImageOptionViewHolder(v)
        }

    override fun onItemClick(v: View, position: Int) {
        hideKeyboard()

        val externalId = recyclerItems[position]
        val type = contentType
        // This is null when the items came from the plain string array, because options is then
        // empty.
        val element = options.getOrNull(position)
        // Always false for video. Otherwise it is true only for a JSON item whose is_vector is
        // true.
        val isVector = contentType != RestrictedContentType.video && items[position].let { it.contains('{') && JSONObject(it).optBoolean("is_vector") }

        Event("cmdElementSelected", data = externalId, restriction = type, option = element, flag = isVector).now(0L)
    }

    override fun getItemLayout(position: Int) =
        when (contentType) {
            RestrictedContentType.text -> R.layout.item_text_option
            else -> R.layout.item_image_option
        }

    inner class TextOptionViewHolder(view: View) : ViewHolder(view, true) {
        val label: TextView = view.findViewById(R.id.tvLabel)

        override fun bind(position: Int, item: String) {
            label.text = item
        }
    }

    /**
     * Loads each item string into the cell image, showing empty_cover until the load finishes and
     * rounding the corners by 8 dp.
     */
    inner class ImageOptionViewHolder(view: View) : ViewHolder(view, true) {
        val image: ImageView = view.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: String) {
            whenBound(position) {
                loadImage(item, image, modification = {
                    it.withPlaceholder(R.drawable.empty_cover).applyRoundedCorners(this, radius = 8.dpToPx)
                })
            }
        }
    }
}
