package util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Crops a profile picture to a circle; [cacheKey] names the result in the image cache. */
class AvatarMask(private val cacheKey: String) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // The circle takes the centre square of the image.
        paint.shader.setLocalMatrix(Matrix().apply { setTranslate((size - source.width) / 2f, (size - source.height) / 2f) })
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        if (out !== source) source.recycle()
        return out
    }

    override fun key(): String = cacheKey
}
