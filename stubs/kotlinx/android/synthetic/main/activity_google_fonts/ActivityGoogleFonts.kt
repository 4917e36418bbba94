// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_google_fonts.
package kotlinx.android.synthetic.main.activity_google_fonts

import android.app.Activity
import com.dorderio.core.view.TextInputEditText
import com.dorderio.menus.R

val Activity.etSearch: TextInputEditText get() = findViewById<TextInputEditText>(R.id.etSearch)
