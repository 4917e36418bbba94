// Stand-in for org.rm3l.maoni.Maoni (+ Maoni.Builder as b_2 and CallbacksConfiguration as c_2) under its R8 names:
// the builder's options become the fields the caller reads to start org.rm3l.maoni.ui.MaoniActivity; c_2 holds
// the handlers that screen calls (a = validator, b = UI listener, c = listener).
package s7

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

class a_2(builder: b_2, @Suppress("UNUSED_PARAMETER") marker: Any?) {
    /** Window title. */
    @JvmField val a: CharSequence? = builder.c
    /** Message shown above the form. */
    @JvmField val b: CharSequence? = builder.d
    /** Error text for an empty comment. */
    @JvmField val c: CharSequence? = builder.e
    /** Hint of the comment field. */
    @JvmField val d: CharSequence? = builder.f
    /** Screenshot hint. */
    @JvmField val e: CharSequence? = builder.g
    /** Text of the "include screenshot" check box. */
    @JvmField val f: CharSequence? = builder.h
    /** Hint under the screenshot preview. */
    @JvmField val g: CharSequence? = builder.i
    /** Extra layout inflated into the form. */
    @JvmField val h: Int? = builder.j
    /** Theme of the screen. */
    @JvmField val i: Int? = builder.b
    /** FileProvider authority for the screenshot. */
    @JvmField val j: String? = builder.a
    /** Context the callbacks are kept for (none: the process-wide set). */
    @JvmField val k: Context? = null
    /** Whether shared preferences are attached. */
    @JvmField val l: Boolean = false
    /** Whether the keyboard opens on start. */
    @JvmField val m: Boolean = builder.k
    /** Whether a screenshot is taken and offered. */
    @JvmField val n: Boolean = builder.l
    /** Whether logs are captured. */
    @JvmField val o: Boolean = builder.m
    /** Set once the form has been started; an instance starts only once. */
    @JvmField val p: AtomicBoolean = AtomicBoolean(false)

    class b_2(@JvmField var a: String?) {
        @JvmField var b: Int? = null
        @JvmField var c: CharSequence? = null
        @JvmField var d: CharSequence? = null
        @JvmField var e: CharSequence? = null
        @JvmField var f: CharSequence? = null
        @JvmField var g: CharSequence? = null
        @JvmField var h: CharSequence? = null
        @JvmField var i: CharSequence? = null
        @JvmField var j: Int? = null
        @JvmField var k: Boolean = true
        @JvmField var l: Boolean = true
        @JvmField var m: Boolean = false
    }

    class c_2 private constructor() {
        @JvmField var a: t7.a_2? = null
        @JvmField var b: t7.a_2? = null
        @JvmField var c: t7.a_2? = null

        companion object {
            private val instance = c_2()

            /** CallbacksConfiguration.getInstance(context): one set of callbacks for the process. */
            @JvmStatic
            fun a(@Suppress("UNUSED_PARAMETER") context: Context?): c_2 = instance
        }
    }
}
