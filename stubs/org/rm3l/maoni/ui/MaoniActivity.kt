// Stand-in for org.rm3l.maoni.ui.MaoniActivity (Maoni): the feedback screen started by the Maoni builder's caller.
// It shows the message, a comment field (id maoni_content), the caller's extra layout, the screenshot taken before
// it opened with an "include screenshot" check box (maoni_screenshot, maoni_include_screenshot) and a send button
// (maoni_fab). The handlers in s7.a_2.c_2 set the form up, validate it and receive the feedback (u7.a_2).
package org.rm3l.maoni.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.menus.R
import java.io.File

/**
 * Builds its form in code with plain views instead of inflating Maoni's own layout, so this screen
 * has no toolbar and its send control is an ordinary button, where Maoni uses a floating action
 * button.
 */
class MaoniActivity : AppCompatActivity() {
    private lateinit var root: View
    private lateinit var content: EditText
    private var includeScreenshot: CheckBox? = null
    private var screenshotFile: File? = null
    private var sent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = intent.extras ?: Bundle()
        if (extras.containsKey("THEME")) setTheme(extras.getInt("THEME"))
        super.onCreate(savedInstanceState)
        extras.getCharSequence("WINDOW_TITLE")?.let { title = it }

        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        extras.getCharSequence("MESSAGE")?.let { form.addView(TextView(this).apply { text = it }) }
        content = EditText(this).apply {
            id = R.id.maoni_content
            hint = extras.getCharSequence("CONTENT_HINT")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
        }
        form.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        if (extras.containsKey("EXTRA_LAYOUT")) {
            layoutInflater.inflate(extras.getInt("EXTRA_LAYOUT"), form, true)
        }

        val screenshotPath = extras.getString("SCREENSHOT_FILE")
        if (extras.getBoolean("SCREEN_CAPTURING_FEATURE_ENABLED", false) && screenshotPath != null) {
            screenshotFile = File(screenshotPath)
            extras.getCharSequence("SCREENSHOT_HINT")?.let { form.addView(TextView(this).apply { text = it }) }
            includeScreenshot = CheckBox(this).apply {
                id = R.id.maoni_include_screenshot
                text = extras.getCharSequence("INCLUDE_SCREENSHOT_TEXT")
                isChecked = true
            }
            form.addView(includeScreenshot)
            val preview = ImageView(this).apply {
                id = R.id.maoni_screenshot
                adjustViewBounds = true
                BitmapFactory.decodeFile(screenshotPath)?.let { setImageBitmap(it) }
            }
            form.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * resources.displayMetrics.density).toInt()))
            extras.getCharSequence("SCREENSHOT_PREVIEW_HINT")?.let { form.addView(TextView(this).apply { text = it }) }
        }

        val send = Button(this).apply {
            id = R.id.maoni_fab
            setText(android.R.string.ok)
            setOnClickListener { validateAndSend() }
        }
        form.addView(send, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
        })

        root = FrameLayout(this).apply { addView(ScrollView(this@MaoniActivity).apply { addView(form) }) }
        setContentView(root)

        s7.a_2.c_2.a(this).b?.b(root, savedInstanceState)

        if (extras.getBoolean("SHOW_KEYBOARD_ON_START", false)) {
            content.requestFocus()
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(content, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun validateAndSend() {
        val extras = intent.extras ?: Bundle()
        if (content.text.isNullOrBlank()) {
            content.error = extras.getCharSequence("CONTENT_ERROR_TEXT")
            return
        }
        val callbacks = s7.a_2.c_2.a(this)
        if (callbacks.a?.a(root) == false) return

        val app = u7.a_2.a_3(
            extras.getString("CALLER_ACTIVITY"),
            extras.getBoolean("APPLICATION_INFO_BUILD_CONFIG_DEBUG", false),
            extras.getString("APPLICATION_INFO_PACKAGE_NAME") ?: packageName,
            extras.getInt("APPLICATION_INFO_VERSION_CODE", 0),
            extras.getString("APPLICATION_INFO_BUILD_CONFIG_FLAVOR"),
            extras.getString("APPLICATION_INFO_BUILD_CONFIG_BUILD_TYPE"),
            extras.getString("APPLICATION_INFO_VERSION_NAME")
        )
        val withScreenshot = includeScreenshot?.isChecked == true && screenshotFile?.exists() == true
        val feedback = u7.a_2(
            System.currentTimeMillis().toString(), this, app,
            null, withScreenshot, if (withScreenshot) screenshotFile else null,
            null, false, null, content.text.toString(), null
        )
        if (callbacks.c?.c(feedback) != false) {
            sent = true
            finish()
        }
    }

    override fun onDestroy() {
        if (isFinishing && !sent) s7.a_2.c_2.a(this).c?.onDismiss()
        super.onDestroy()
    }
}
