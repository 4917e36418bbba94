/*
 * In the background, deletes a part's media file and its thumbnail file, when present.
 */
package com.dorderio.app.model

import android.content.Context
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext

class DeletePartAction(
    val part: VideoPart
) : (AnkoAsyncContext<Context>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<Context>) {
        part.path?.let {
            File(it).delete()
        }
        if (part.thumbnail != null) {
            // The thumbnail check looks at thumbnail, but the file removed is thumbnailPath.
            File(part.thumbnailPath!!).delete()
        }
    }
}
