// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_credit_offer.
package kotlinx.android.synthetic.main.activity_credit_offer

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dorderio.menus.R
import com.google.android.material.appbar.AppBarLayout

/**
 * Each of these properties runs findViewById again on every access, while the plugin's synthetic
 * properties cached views per activity.
 */
val Activity.appBar: AppBarLayout? get() = findViewById<AppBarLayout>(R.id.appBar)
val Activity.bBuyCredit: Button get() = findViewById<Button>(R.id.bBuyCredit)
val Activity.bSkip: Button get() = findViewById<Button>(R.id.bSkip)
val Activity.llBottomHalf: LinearLayout get() = findViewById<LinearLayout>(R.id.llBottomHalf)
val Activity.sPaymentMethod: Spinner get() = findViewById<Spinner>(R.id.sPaymentMethod)
val Activity.tvCounter: TextView get() = findViewById<TextView>(R.id.tvCounter)
val Activity.tvDescription: TextView get() = findViewById<TextView>(R.id.tvDescription)
val Activity.tvOfferHeadline: TextView get() = findViewById<TextView>(R.id.tvOfferHeadline)
val Activity.tvPriceDiscounted: TextView get() = findViewById<TextView>(R.id.tvPriceDiscounted)
val Activity.tvPriceFull: TextView get() = findViewById<TextView>(R.id.tvPriceFull)
val Activity.tvSave: TextView get() = findViewById<TextView>(R.id.tvSave)
