package com.dorderio.app

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.standin.server.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * The start of the native app: runs the stand-in server, launches the launcher (LandingActivity)
 * as the system would and prints what its screen shows. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StandInServer.start()
        try {
            val activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
            println("== ${activity.javaClass.simpleName} (stand-in server at ${server.url})")
            describe(activity.window.decorView).forEach { println(it) }
        } finally {
            server.stop()
        }
    }

    companion object {
        /** One line per visible text, button, field, check box and image of the view tree. */
        fun describe(view: View): List<String> {
            if (view.visibility != View.VISIBLE) return emptyList()
            val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val line = when (view) {
                is EditText -> "[field ${name ?: ""}] \"${view.text}\" (hint: ${view.hint ?: ""})"
                is CheckBox -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
                is Button -> "[button ${name ?: ""}] ${view.text}"
                is TextView -> view.text?.takeIf { it.isNotBlank() }?.let { "${name ?: "text"}: $it" }
                is ImageView -> name?.let { "[image $it]" }
                else -> null
            }
            val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { describe(g.getChildAt(it)) } } ?: emptyList()
            return listOfNotNull(line) + children
        }
    }
}
