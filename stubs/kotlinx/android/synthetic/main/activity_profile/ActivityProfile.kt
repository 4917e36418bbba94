// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_profile.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.widget.FrameLayout
import com.dorderio.menus.R

val Activity.container: FrameLayout get() = findViewById<FrameLayout>(R.id.container)
