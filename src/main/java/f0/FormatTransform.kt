/*
 * Turns a bitmap into a round image for Picasso: it crops the centre square, paints it through a
 * clamped shader as a circle on a transparent bitmap, and recycles both inputs.
 */
package f0

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Crops a format's preview to a centred circle; [key] names it in Picasso's cache. */
class FormatTransform(private val key: String) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // For a 400x300 source, size is 300, x is 50 and y is 0.
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val square = Bitmap.createBitmap(source, x, y, size, size)
        // The crop can return the source itself, which is then recycled below as square.
        if (square !== source) source.recycle()
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        val r = size / 2f
        Canvas(output).drawCircle(r, r, r, paint)
        square.recycle()
        return output
    }

    override fun key(): String = key
}
