/*
 * Hosts the account set-up flow: a fresh start opens the first set-up screen, the fragment
 * container is kept above the bottom buttons, and Next is relayed to listeners as a cmdSubmit
 * event. Listeners switch Next on or off through cmdSetNextEnabled events bearing this activity's
 * hash code. Closing the placeholder colours, logo and images dialogs advances the flow step by
 * step, and every finish, Skip included, first runs the set-up base's completion step.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView

import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.fetchPlaceholders
import com.dorderio.app.utilities.userDisplayName
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onLayoutChange
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextView
import com.dorderio.menus.R

import com.dorderio.app.utilities.Constants

import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString as string

class AccountSetupActivity : ContainerActivity(), AccountSetupBase, com.dorderio.core.fragment.DialogScreenFragment.OnDialogClosedListener {

    override val fragment: Fragment? = null
    override val toolbarActivity: ToolbarActivity? = this

    override var isBackEnabled = true

    override val layoutRes: Int get() = R.layout.activity_account_setup
    override val menuRes = R.menu.skip
    override val toolbarMode get() = ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR

    /**
     * Routes to AccountSetupBase's implementation rather than the activity superclass's.
     */
    override fun showDialog(dlg: DialogScreen, arg: Boolean) {
        super<AccountSetupBase>.showDialog(dlg, arg)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The layout variant is told by the title's tag: when it equals the single-line string,
        // the one-line welcome format is used, otherwise the split-lines one.
        findViewById<TextView>(R.id.tvTitle).text = formatString(if (findViewById<TextView>(R.id.tvTitle).tag == string(R.string.single_line)) R.string.welcome_s else R.string.welcome_s_split_lines, userDisplayName())
        findViewById<TextView>(R.id.tvMessage).text = formatString(R.string.customize_s_to_your_needs_by_answering_a_few_questions, Constants.APP_NAME)

        findViewById<Button>(R.id.bNext).setOnClickListener {
            // The event carries this activity's hash code as sender id, matching the filter used
            // for cmdSetNextEnabled below.
            Event("cmdSubmit", hashCode()).send(0)
        }

        // Keep the fragment container above the bottom buttons
        findViewById<LinearLayout>(R.id.llButtons).onLayoutChange {
            (findViewById<FragmentContainerView>(R.id.container).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = it.height
            // Changing the margin alone does not re-measure the container; requestLayout makes the
            // new bottom margin take effect.
            findViewById<FragmentContainerView>(R.id.container).requestLayout()
        }
    }

    override fun showScreen(screen: Screen, arg: Boolean) {
        super<AccountSetupBase>.showScreen(screen, arg)
    }

    /**
     * Empty here, so calls through this type do nothing; the base's completion step runs only from
     * finish.
     */
    override fun onSetupFinished() = Unit

    override fun finish() {
        super<AccountSetupBase>.onSetupFinished()
        super.finish()
    }

    /**
     * The brand colours are followed by the logo, then the images (once the account's placeholders
     * are loaded: their image keys are its rows), then the contact details, whose Next ends the set-up.
     */
    override fun onDialogClosed(name: String, dialog: android.content.DialogInterface) {
        // Dialog names are compared with the simple class names of the set-up dialogs; any other
        // name is ignored.
        if (name == com.dorderio.app.fragments.tour.SetupPlaceholdersColors::class.java.simpleName)
            showDialog(DialogScreen.SETUP_PLACEHOLDERS_LOGO)
        else if (name == com.dorderio.app.fragments.tour.SetupPlaceholdersLogo::class.java.simpleName)
            // The images dialog waits for the placeholders to load, and is skipped if the activity
            // is already finishing by then.
            fetchPlaceholders { _, _ -> if (!isFinishing) showDialog(DialogScreen.SETUP_PLACEHOLDERS_IMAGES) }
        else if (name == com.dorderio.app.fragments.tour.SetupPlaceholdersImages::class.java.simpleName)
            openScreen(Screen.SETUP_PLACEHOLDERS_DETAILS)
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()
        // The Up arrow is shown only while there is a screen on the back stack to return to.
        supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on a fresh start; on recreation the fragment manager restores the screens already
        // shown.
        if (savedInstanceState == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            openScreen(Screen.SETUP_USER_TYPE)
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdSetNextEnabled" -> {
                // Events from other senders are ignored; a value of true enables Next, while
                // false, null or a non-Boolean disables it.
                if (event.senderId == hashCode())
                    findViewById<Button>(R.id.bNext).isEnabled = event.value as? Boolean == true
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.skip -> {
                // Skip goes through finish, so the set-up completion step still runs.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
}
