// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout activity_main.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.menus.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Each property here looks its view up again with findViewById on every read, while the
 * kotlin-android-extensions plugin kept the views it found in a cache for each activity.
 */
val Activity.appLogoContainer: FrameLayout? get() = findViewById<FrameLayout>(R.id.appLogoContainer)
val Activity.bAddMain: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.bAddMain)
val Activity.bLearnMore: Button? get() = findViewById<Button>(R.id.bLearnMore)
val Activity.bMoreCredit: Button get() = findViewById<Button>(R.id.bMoreCredit)
val Activity.bottomNavigation: AHBottomNavigation get() = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
val Activity.coordinatorLayout: CoordinatorLayout get() = findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
val Activity.drawerLayout: DrawerLayout get() = findViewById<DrawerLayout>(R.id.drawerLayout)
val Activity.llDrawerFooter: LinearLayout get() = findViewById<LinearLayout>(R.id.llDrawerFooter)
val Activity.llDrawerFooterContent: LinearLayout get() = findViewById<LinearLayout>(R.id.llDrawerFooterContent)
val Activity.scrollContainer: FrameLayout get() = findViewById<FrameLayout>(R.id.scrollContainer)
val Activity.toolbarContainer: FrameLayout? get() = findViewById<FrameLayout>(R.id.toolbarContainer)
val Activity.tvMoreCredit: TextView get() = findViewById<TextView>(R.id.tvMoreCredit)
