package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.model.Project
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.load

/** One page of a design in the viewer (ViewerActivity): the page image of "argProject" at its position. */
class ViewerPage : ScreenFragment() {

    override val screen: Screen get() = Screen.VIEWER_PAGE

    /** The page shown (the pager's "page_position" or "page_index" argument). */
    val pageIndex: Int get() = arguments?.run { getInt("page_position", getInt("page_index", 0)) } ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val project = arguments?.getString("argProject")?.let { gson.fromJson(it, Project::class.java) } ?: return
        val page = project.pages.getOrNull(pageIndex) ?: return
        view.contentDescription = "${pageIndex + 1} / ${project.pages.size}"
        // A page without its own image address is shown from the design's bucket.
        load(page.url.ifEmpty { project.masterBucket.takeIf { it.isNotEmpty() }?.let { project.buildImageUrl(page.id) } ?: "" }
            .takeIf { it.isNotEmpty() }).into(view as ImageView)
    }
}
