// Stand-in for org.jetbrains.anko.internals.AnkoInternals under its R8 name r7.a_2: a = createIntent.
package r7

import android.content.Context
import android.content.Intent
import org.jetbrains.anko.internals.AnkoInternals

object a_2 {
    @JvmStatic
    fun <T> a(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
        AnkoInternals.createIntent(ctx, clazz, params)
}
