// Stand-in for org.rm3l.maoni.utils.ViewUtils under its R8 name w7.c_2: a(activity, view, file) draws the view
// into a bitmap and writes it to the file as PNG.
package w7

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

object c_2 {
    @JvmStatic
    fun a(activity: Activity, view: View, file: File) {
        val width = view.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
        val height = view.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
    }
}
