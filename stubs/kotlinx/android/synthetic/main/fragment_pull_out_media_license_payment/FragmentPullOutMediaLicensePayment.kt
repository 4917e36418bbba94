// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_pull_out_media_license_payment.
package kotlinx.android.synthetic.main.fragment_pull_out_media_license_payment

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardMultilineWidget

/**
 * Each read looks the view up again in the fragment's view, while the plugin cached found views
 * per fragment and cleared them in onDestroyView.
 */
val Fragment.bBuyCredit: Button get() = view!!.findViewById<Button>(R.id.bBuyCredit)
val Fragment.bContext: Button get() = view!!.findViewById<Button>(R.id.bContext)
val Fragment.bOrder: Button get() = view!!.findViewById<Button>(R.id.bOrder)
val Fragment.bSkip: Button get() = view!!.findViewById<Button>(R.id.bSkip)
val Fragment.cardInput: CardMultilineWidget get() = view!!.findViewById<CardMultilineWidget>(R.id.cardInput)
val Fragment.etPaymentMethod: EditText get() = view!!.findViewById<EditText>(R.id.etPaymentMethod)
val Fragment.liftOnScrollView: View get() = view!!.findViewById<View>(R.id.liftOnScrollView)
val Fragment.tilPaymentMethod: TextInputLayout get() = view!!.findViewById<TextInputLayout>(R.id.tilPaymentMethod)
val Fragment.tvAvailableCredits: TextView get() = view!!.findViewById<TextView>(R.id.tvAvailableCredits)
val Fragment.tvPrice: TextView get() = view!!.findViewById<TextView>(R.id.tvPrice)
val Fragment.vListShadow: View get() = view!!.findViewById<View>(R.id.vListShadow)
