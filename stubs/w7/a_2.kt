// Stand-in for org.rm3l.maoni.utils.ContextUtils under its R8 name w7.a_2: a(context, name) reads a field of the
// app's BuildConfig class by reflection, or null when there is none.
package w7

import android.content.Context

object a_2 {
    @JvmStatic
    fun a(context: Context, fieldName: String): Any? = try {
        Class.forName(context.packageName + ".BuildConfig").getField(fieldName).get(null)
    } catch (e: Exception) {
        null
    }
}
