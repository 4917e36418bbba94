/*
 * Shows one padded row per library name taken from a LibsBuilder passed in the "data" argument,
 * leaving out the libraries it excludes. Without that argument the scroll view is empty.
 */
package com.dorderio.app.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorderio.core.fragment.ScreenFragment
import com.mikepenz.aboutlibraries.LibsBuilder

/**
 * The open-source licences (Screen.OPEN_SOURCE_LICENSES): the libraries the licence builder
 * (argument "data") names, less those it excludes, one row each.
 */
class OpenSourceLicenses : ScreenFragment() {

    /** The libraries listed, in the builder's order. */
    val libraries: List<String>
        get() {
            val builder = arguments?.getSerializable("data") as? LibsBuilder ?: return emptyList()
            // A name is dropped if it appears anywhere in the builder's excluded set.
            return builder.libraries.filter { it !in builder.excludeLibraries }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp turned into pixels: at density 2.0 this is 32 px on each side of every row.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (library in libraries)
            list.addView(TextView(context).apply {
                text = library
                setPadding(padding, padding, padding, padding)
            })
        return ScrollView(context).apply { addView(list) }
    }
}
