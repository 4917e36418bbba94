// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_upgrade_offer.
package kotlinx.android.synthetic.main.activity_upgrade_offer

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dorderio.menus.R

/**
 * These getters call findViewById on each access, whereas the plugin cached each view after its
 * first lookup in the activity.
 */
val Activity.bSkip: Button get() = findViewById<Button>(R.id.bSkip)
val Activity.bUpgrade: Button get() = findViewById<Button>(R.id.bUpgrade)
val Activity.ivUnderline: ImageView? get() = findViewById<ImageView>(R.id.ivUnderline)
val Activity.llContent: LinearLayout get() = findViewById<LinearLayout>(R.id.llContent)
val Activity.llPdfFeature: LinearLayout get() = findViewById<LinearLayout>(R.id.llPdfFeature)
val Activity.llTemplatesFeature: LinearLayout get() = findViewById<LinearLayout>(R.id.llTemplatesFeature)
val Activity.llUpgrade: LinearLayout get() = findViewById<LinearLayout>(R.id.llUpgrade)
val Activity.sPaymentMethod: Spinner get() = findViewById<Spinner>(R.id.sPaymentMethod)
val Activity.tvCounter: TextView get() = findViewById<TextView>(R.id.tvCounter)
val Activity.tvOfferBadge: TextView get() = findViewById<TextView>(R.id.tvOfferBadge)
val Activity.tvOfferHeadline: TextView get() = findViewById<TextView>(R.id.tvOfferHeadline)
val Activity.tvPriceDiscounted: TextView get() = findViewById<TextView>(R.id.tvPriceDiscounted)
val Activity.tvSave: TextView? get() = findViewById<TextView>(R.id.tvSave)
val Activity.tvTemplatesFeature: TextView get() = findViewById<TextView>(R.id.tvTemplatesFeature)
val Activity.tvUpgradeTitle: TextView? get() = findViewById<TextView>(R.id.tvUpgradeTitle)
