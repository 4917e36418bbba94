package render

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.File

/**
 * Shows page [position] of a raw PDF design (its file path is the project's encodedId) in [image]: the page is
 * rendered once at [size] into the cache, then loaded like any page image; [modification] shapes the request
 * and hears whether the page was rendered before.
 */
fun Activity.loadPageImage(project: Project, position: Int, image: ImageView, size: RenderSize = RenderSize.SMALL, modification: (RequestCreator, Boolean) -> Unit) {
    val out = File(cacheDir, "pdf_${project.encodedId.hashCode()}_${position}_${size.name}.png")
    val rendered = out.exists()
    if (!rendered) runCatching {
        ParcelFileDescriptor.open(File(project.encodedId), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { pdf ->
                pdf.openPage(position).use { page ->
                    val scale = size.px.toFloat() / maxOf(page.width, page.height, 1)
                    val bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1), (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    out.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG write failed" } }
                }
            }
        }
    }.onFailure {
        out.delete()
        Log.w("loadPageImage", "Could not render page $position", it)
    }
    val request = Picasso.get().load(out)
    modification(request, rendered)
    request.into(image)
}
