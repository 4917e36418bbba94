package render

import android.app.Activity
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/**
 * Draws page [index] (0-based) of [project] into [target]: the page image the server renders, small
 * for lists. [modification] adjusts the request; its flag says whether the image is shown anew (fade in).
 */
fun Activity.loadPageImage(project: Project, index: Int, target: ImageView, size: RenderSize = RenderSize.SMALL,
                           modification: (RequestCreator, Boolean) -> Unit) {
    val page = project.pages.getOrNull(index) ?: return
    val creator = Picasso.get().load(page.getUrl(if (size == RenderSize.SMALL) "/344/" else "/"))
    modification(creator, true)
    creator.into(target, object : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) {}
    })
}
