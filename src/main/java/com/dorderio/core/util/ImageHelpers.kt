package com.dorderio.core.util

import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation

/** Search callbacks a searchable screen answers (defaults: keep the query, treat a suggestion as a query). */
interface SearchCallbacks : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    override fun onQueryTextChange(newText: String): Boolean = false
    override fun onQueryTextSubmit(query: String): Boolean = false
    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
    override fun onMenuItemActionCollapse(item: MenuItem): Boolean = true
    fun onSuggestionClick(suggestion: Any): Search.Submit = Search.Submit.SUGGESTION
}

/** Which colour of an image [AmbientCircleTransformation] reports. */
enum class Ambiance { VIBRANT, DARK_VIBRANT, LIGHT_VIBRANT, MUTED, DARK_MUTED, LIGHT_MUTED }

/**
 * Crops an image to a circle and reports its [ambiance] colour (an average of the image,
 * darkened or lightened as asked) to [onColor]; [fallback] when the image has no pixels.
 */
class AmbientCircleTransformation(private val cacheKey: String, private val fallback: Int, private val ambiance: Ambiance, private val onColor: (Int) -> Unit) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // The circle takes the centre square of the image.
        paint.shader.setLocalMatrix(Matrix().apply { setTranslate((size - source.width) / 2f, (size - source.height) / 2f) })
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        onColor(averageColor(source))
        if (out !== source) source.recycle()
        return out
    }

    private fun averageColor(bitmap: Bitmap): Int {
        if (bitmap.width == 0 || bitmap.height == 0) return fallback
        val scaled = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
        val c = scaled.getPixel(0, 0)
        val factor = when (ambiance) {
            Ambiance.DARK_VIBRANT, Ambiance.DARK_MUTED -> 0.6f
            Ambiance.LIGHT_VIBRANT, Ambiance.LIGHT_MUTED -> 1.4f
            else -> 1f
        }
        fun ch(v: Int) = (v * factor).toInt().coerceIn(0, 255)
        return Color.rgb(ch(Color.red(c)), ch(Color.green(c)), ch(Color.blue(c)))
    }

    override fun key(): String = cacheKey
}

fun RequestCreator.resize(width: Float, height: Float): RequestCreator = resize(width.toInt(), height.toInt())
fun String?.loadImage(): RequestCreator = Picasso.get().load(this)

/** Raises the app bar ([lifted]) or lays it flat. */
fun AppBarLayout.lifted(lifted: Boolean) {
    elevation = if (lifted) 4 * resources.displayMetrics.density else 0f
}

/** Whether this screen is a list's header or footer part (screens never are). */
val Fragment.isHeaderOrFooter: Boolean get() = false

/** Shows this screen's content again: a list reloads, any other screen redraws. */
fun Fragment.invalidateFragment() {
    if (!isAdded) return
    (this as? com.dorderio.core.fragment.RecyclerFragment<*>)?.refresh() ?: view?.invalidate()
}

/** The page [position] a pager screen shows (its "page_position" argument). */
fun setPagePosition(fragment: Fragment, position: Int) = fragment.args.putInt("page_position", position)

/** Adds a button with [iconRes] and [titleRes] that sends [intent]. */
fun NotificationCompat.Builder.addNotificationAction(iconRes: Int, titleRes: Int, intent: PendingIntent?): NotificationCompat.Builder =
    addAction(iconRes, com.dorderio.core.base.resString(titleRes), intent)
