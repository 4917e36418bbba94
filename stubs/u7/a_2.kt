// Stand-in for org.rm3l.maoni.common.model.Feedback (+ Feedback.App as a_3) under its R8 names: what the feedback
// screen hands to the listener -- the comment (h), whether to include the screenshot (d), the screenshot file (f)
// -- and a() the device and app information as a readable map.
package u7

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import java.io.File

class a_2(
    @JvmField val b: String,
    @JvmField val c: Context,
    @JvmField val e: a_3,
    @JvmField var g: Uri?,
    @JvmField var d: Boolean,
    @JvmField var f: File?,
    @JvmField var j: Uri?,
    @JvmField var i: Boolean,
    @JvmField var k: File?,
    @JvmField var h: String?,
    @JvmField var l: Map<String, *>?
) {
    class a_3(
        @JvmField val a: String?,
        @JvmField val b: Boolean,
        @JvmField val c: String?,
        @JvmField val d: Int,
        @JvmField val e: String?,
        @JvmField val f: String?,
        @JvmField val g: String?
    )

    fun a(): Map<String, Any?> {
        val metrics = c.resources.displayMetrics
        val orientation = when (c.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "Landscape"
            Configuration.ORIENTATION_PORTRAIT -> "Portrait"
            else -> "Unknown"
        }
        return linkedMapOf(
            "Feedback ID" to b,
            "App Caller" to e.a,
            "App Debug" to e.b,
            "App ID" to e.c,
            "App Version Code" to e.d,
            "App Flavor" to e.e,
            "App Build Type" to e.f,
            "App Version Name" to e.g,
            "Android Version" to Build.VERSION.RELEASE,
            "Android SDK" to Build.VERSION.SDK_INT,
            "Device Manufacturer" to Build.MANUFACTURER,
            "Device Model" to Build.MODEL,
            "Device Brand" to Build.BRAND,
            "Screen Resolution" to "${metrics.widthPixels}x${metrics.heightPixels}",
            "Screen Density" to metrics.densityDpi,
            "Screen Orientation" to orientation,
            "Locale" to c.resources.configuration.locales[0].toString()
        )
    }
}
