package com.dorderio.core.activity

import com.dorderio.core.base.receivesEvents
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.dorderio.core.base.Config
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.menus.R
import com.google.android.material.appbar.AppBarLayout
import com.dorderio.core.base.ScreenType

/** What Hilt generates for ToolbarActivity: the component injects the activity (nothing is injected). */
interface ToolbarActivityComponent {
    fun inject(activity: ToolbarActivity)
}

/**
 * Base of the app's activities: a toolbar above a content container. The content comes from
 * [layoutId] (a layout holding `toolbar` and `container`), or, when that is 0, is built in code.
 * Screens are fragments shown in the container; dialogs are DialogScreenFragments.
 */
abstract class ToolbarActivity : ToolbarMenuActivity(), AppBarLayout.OnOffsetChangedListener {

    companion object {
        /** Height of the toolbar in px (56dp). */
        @JvmStatic
        val toolbarHeight: Int get() = (56 * Resources.getSystem().displayMetrics.density).toInt()

        /** Side margin of content on wide screens, in dp. */
        @JvmStatic
        val sideMargin: Float = 16f

        /** Java form of the default-argument call showDialog(dialog). */
        @JvmStatic
        fun showDialog(activity: ToolbarActivity, screen: ScreenType, allowStateLoss: Boolean, mask: Int, marker: Any?) =
            activity.showDialog(screen, if (mask and 2 != 0) false else allowStateLoss)

        @JvmStatic
        fun `showDialog$default`(activity: ToolbarActivity, dialog: DialogScreenFragment, allowStateLoss: Boolean, mask: Int, marker: Any?) =
            activity.showDialog(dialog, if (mask and 2 != 0) false else allowStateLoss)
    }

    /** Posted on the EventBus while a long operation runs. */
    class ProcessingEvent

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == com.dorderio.app.utilities.REQUEST_USE_CREDIT) com.dorderio.app.utilities.onCreditScreenResult(resultCode)
    }

    /** A toolbar that replaces [toolbar] while set (e.g. by a screen with its own toolbar). */
    @JvmField
    var toolbarOverride: Toolbar? = null

    /** Last vertical offset reported by the app bar. */
    @JvmField
    var appBarOffset: Int = 0

    /** The view screens are shown in. */
    @JvmField
    var container: ViewGroup? = null

    var progressDialog: ProgressDialog? = null

    /** True between onSaveInstanceState and the next start: fragment transactions would be lost. */
    var stateSaved = false
    /** The screen needs its content again (a fixed search picker then takes new queries while hidden). */
    var invalid = false
        private set

    /** Layout of the activity; 0 builds a toolbar above a container in code. */
    open val layoutId: Int get() = layoutRes

    open val layoutRes: Int get() = (this as? com.dorderio.core.base.Pager)?.getLayoutResId() ?: (this as? com.dorderio.core.base.recycler.Recycler<*>)?.getLayoutResId() ?: 0

    open val menuResId: Int get() = menuRes

    open val menuRes: Int get() = 0

    open val isToolbarEnabled: Boolean get() = true

    /** The toolbar built above the content. */
    private var ownToolbar: Toolbar? = null

    open val toolbar: Toolbar? get() = toolbarOverride ?: ownToolbar

    /** Whether the screen is at least 600dp wide at its narrowest (a tablet). */
    val isTablet: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600

    /** Whether the display is in landscape. */
    @get:JvmName("inLandscape")
    val isLandscape: Boolean get() = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    fun isLandscape(): Boolean = isLandscape

    /** Size of the display in px. */
    val screenSize: android.graphics.Point
        get() = resources.displayMetrics.let { android.graphics.Point(it.widthPixels, it.heightPixels) }

    /** True when no progress is shown. */
    open val isIdle: Boolean get() = progressDialog?.isShowing != true

    /** The activity is still there to show results (not finishing or destroyed). */
    fun isAlive(): Boolean = !isFinishing && !isDestroyed

    /** The screen currently shown in the container. */
    open val currentScreen: ScreenFragment?
        get() = container?.let { supportFragmentManager.findFragmentById(it.id) as? ScreenFragment }

    override fun attachBaseContext(newBase: Context) {
        // The installed ContextModifier may wrap the context (e.g. for a chosen language).
        val modifier = Config.contextModifier
        val context = modifier?.wrapContext(newBase, false) ?: newBase
        super.attachBaseContext(context)
        Config.activityCallbacks?.onActivityContextChanged(this, context, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        com.dorderio.core.base.rememberContext(this)
        com.dorderio.core.base.runningActivityCount++
        Config.contextModifier?.onContextInit(baseContext)
        super.onCreate(savedInstanceState)
        Config.activityCallbacks?.onActivityEvent("create", this)
        // A theme with a window action bar supplies the bar; otherwise the activity builds its own toolbar.
        window.decorView
        windowHasActionBar = window.hasFeature(android.view.Window.FEATURE_ACTION_BAR)
        setContentView(buildContentView())
        container = findViewById(R.id.container)
        setUpToolbar()
        findViewById<AppBarLayout>(R.id.appBar)?.addOnOffsetChangedListener(this)
        onCreateView(savedInstanceState)
        onCreateContent(savedInstanceState)
    }

    /** The toolbar (when enabled) above the layout [layoutId], or above an empty container. */
    private fun buildContentView(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        if (isToolbarEnabled && !windowHasActionBar)
            addView(Toolbar(context).also { it.id = View.generateViewId(); ownToolbar = it },
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val content = if (layoutId != 0) layoutInflater.inflate(layoutId, this, false) else FrameLayout(context).apply { id = R.id.container }
        addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private var windowHasActionBar = false

    private fun setUpToolbar() {
        if (windowHasActionBar) {
            if (isToolbarEnabled) supportActionBar?.setDisplayHomeAsUpEnabled(!isTaskRoot) else supportActionBar?.hide()
            onToolbarChanged()
            return
        }
        val toolbar = toolbar ?: return
        if (!isToolbarEnabled) {
            toolbar.visibility = View.GONE
            return
        }
        // An installed custom colour tints the toolbar; its text colour follows (Config keeps the two in step).
        Config.customColor?.let { toolbar.setBackgroundColor(it) }
        Config.customTextColor?.let { toolbar.setTitleTextColor(it) }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(!isTaskRoot)
        onToolbarChanged()
    }

    /** Builds the activity's views once the content view is set. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /** Fills the views with content, after [onCreateView]. */
    open fun onCreateContent(savedInstanceState: Bundle?) {}

    /** Called when the toolbar was set or replaced. */
    open fun onToolbarChanged() {}

    /** Drops a toolbar override and restores the activity's own toolbar. */
    open fun resetToolbar() {
        toolbarOverride = null
        if (!windowHasActionBar) ownToolbar?.let { setSupportActionBar(it) }
        onToolbarChanged()
    }

    /** Whether a back swipe may close this activity. */
    open fun canSwipeBack(): Boolean = false

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        appBarOffset = verticalOffset
        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)
        // The screens shown beside the current one (the main screen's banner carousel) hear it too.
        supportFragmentManager.fragments.forEach { if (it !== currentScreen) (it as? ScreenFragment)?.onOffsetChanged(appBarLayout, verticalOffset) }
    }

    override fun optionsMenuRes(): Int = menuResId

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        stateSaved = false
        de.greenrobot.event.EventBus.getDefault().let { if (!it.isRegistered(this) && receivesEvents()) it.register(this) }
    }

    override fun onStop() {
        de.greenrobot.event.EventBus.getDefault().unregister(this)
        super.onStop()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stateSaved = true
    }

    override fun onResume() {
        super.onResume()
        stateSaved = false
        Config.activityCallbacks?.onActivityTopChanged(this, true)
    }

    override fun onPause() {
        Config.activityCallbacks?.onActivityTopChanged(this, false)
        super.onPause()
    }

    /** Shows [fragment] in the view [containerId], optionally on the back stack. */
    open fun showScreen(fragment: ScreenFragment, containerId: Int = R.id.container, transition: Transition? = null, addToBackStack: Boolean = false) =
        replaceScreen(fragment, containerId, transition, addToBackStack, false)

    fun showFragment(fragment: ScreenFragment, containerId: Int = R.id.container, transition: Transition? = null, addToBackStack: Boolean = false) =
        showScreen(fragment, containerId, transition, addToBackStack)

    fun showFragment(fragment: ScreenFragment, addToBackStack: Boolean) = showScreen(fragment, addToBackStack = addToBackStack)

    fun openFragment(fragment: ScreenFragment, containerId: Int = R.id.container, transition: Transition? = null, addToBackStack: Boolean = false) =
        showScreen(fragment, containerId, transition, addToBackStack)

    /** Replaces the screen in [containerId] (the new one tagged [tag]); [allowStateLoss] commits even after the state was saved. */
    fun replaceScreen(fragment: ScreenFragment, containerId: Int, transition: Transition? = null, addToBackStack: Boolean = false, allowStateLoss: Boolean = false,
                      tag: String = fragment.javaClass.simpleName) {
        if (isFinishing || (!allowStateLoss && stateSaved)) return
        supportFragmentManager.beginTransaction().apply {
            transition?.let { setCustomAnimations(it.enter, it.exit, it.popEnter, it.popExit) }
            replace(containerId, fragment, tag)
            if (addToBackStack) addToBackStack(fragment.javaClass.simpleName)
            if (allowStateLoss) commitAllowingStateLoss() else commit()
        }
    }

    /** Shows a new screen of [screen], tagged with its name and "_0" */
    open fun showScreen(screen: ScreenType, containerId: Int = R.id.container, transition: Transition? = null, addToBackStack: Boolean = false) =
        replaceScreen(screen.create() as ScreenFragment, containerId, transition, addToBackStack, false, screen.name + "_0")

    /** Creates and shows the dialog of [screen]. */
    fun showDialog(screen: ScreenType): DialogScreenFragment? = showDialog(screen, false)

    fun showDialog(screen: ScreenType, allowStateLoss: Boolean): DialogScreenFragment? =
        (screen.create() as? DialogScreenFragment)?.also { showDialog(it, allowStateLoss) }

    fun showDialog(dialog: DialogScreenFragment): DialogScreenFragment? = showDialog(dialog, false)

    fun showDialog(dialog: DialogScreenFragment, allowStateLoss: Boolean): DialogScreenFragment? {
        if (isFinishing || (!allowStateLoss && stateSaved)) return null
        dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
        return dialog
    }

    /** Shows a blocking progress dialog with [messageResId]. */
    open fun showProgress(messageResId: Int) = showProgress(getString(messageResId))

    @Suppress("DEPRECATION")
    open fun showProgress(message: CharSequence? = null) {
        if (isFinishing) return
        val dialog = progressDialog ?: ProgressDialog(this).also {
            it.isIndeterminate = true
            it.setCancelable(false)
            progressDialog = it
        }
        dialog.setMessage(message)
        if (!dialog.isShowing) dialog.show()
    }

    /** Hides the progress dialog; true when one was showing. */
    open fun hideProgress(): Boolean = progressDialog?.takeIf { it.isShowing }?.dismiss() != null

    /** Shows or hides the progress view of the layout (R.id.progressMain). */
    open fun setProgressVisibility(visibility: Int) {
        findViewById<View>(R.id.progressMain)?.visibility = visibility
    }

    override fun onDestroy() {
        Config.activityCallbacks?.onActivityEvent("destroy", this)
        com.dorderio.core.base.runningActivityCount--
        hideProgress()
        progressDialog = null
        super.onDestroy()
    }
}
