// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_available_credit.
package kotlinx.android.synthetic.main.activity_available_credit

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorderio.menus.R

/**
 * Each access runs findViewById again, while the plugin's synthetic properties cached found views
 * per activity.
 */
val Activity.bBuyCredit: Button get() = findViewById<Button>(R.id.bBuyCredit)
val Activity.bCredit: Button get() = findViewById<Button>(R.id.bCredit)
val Activity.clPreview: ConstraintLayout get() = findViewById<ConstraintLayout>(R.id.clPreview)
val Activity.ivPreview: ImageView get() = findViewById<ImageView>(R.id.ivPreview)
val Activity.llBottomHalf: LinearLayout get() = findViewById<LinearLayout>(R.id.llBottomHalf)
val Activity.llTopHalf: LinearLayout get() = findViewById<LinearLayout>(R.id.llTopHalf)
val Activity.llUpgrade: LinearLayout get() = findViewById<LinearLayout>(R.id.llUpgrade)
val Activity.tvCredit: TextView get() = findViewById<TextView>(R.id.tvCredit)
val Activity.tvDescription: TextView get() = findViewById<TextView>(R.id.tvDescription)
val Activity.tvDisclaimer: TextView get() = findViewById<TextView>(R.id.tvDisclaimer)
val Activity.tvLearnMore: TextView get() = findViewById<TextView>(R.id.tvLearnMore)
val Activity.tvMessage: TextView get() = findViewById<TextView>(R.id.tvMessage)
