// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_landing.
package kotlinx.android.synthetic.main.activity_landing

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.menus.R

/**
 * Every access runs findViewById anew, while the plugin cached found views per activity.
 */
val Activity.bAuthenticateEmail: Button get() = findViewById<Button>(R.id.bAuthenticateEmail)
val Activity.bContinueAsGuest: Button get() = findViewById<Button>(R.id.bContinueAsGuest)
val Activity.etEmail: EditText get() = findViewById<EditText>(R.id.etEmail)
val Activity.ivAppLogo: ImageView get() = findViewById<ImageView>(R.id.ivAppLogo)
val Activity.ivImage: ImageView get() = findViewById<ImageView>(R.id.ivImage)
val Activity.llAppLogo: LinearLayout get() = findViewById<LinearLayout>(R.id.llAppLogo)
val Activity.tvAppName: TextView get() = findViewById<TextView>(R.id.tvAppName)
