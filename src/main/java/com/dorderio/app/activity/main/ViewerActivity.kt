/*
 * Shows a project's pages in a pager with an overlay of controls (page counter, fullscreen and
 * edit buttons, watermark) and an overview fragment that lives on the back stack. System UI
 * visibility changes drive everything: when the bars reappear, toggleControls slides the overlay
 * in and opens the overview, and when fullscreen returns it slides the overlay out and clears the
 * back stack. An empty back stack therefore means "overview closed", which onBackStackChanged,
 * onResume and onSaveInstanceState all rely on. The shared flags controlsVisible,
 * suppressOverview, openOverviewOnResume and lastUiToggleTime coordinate these paths across
 * recreation.
 */
package com.dorderio.app.activity.main

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.canEdit
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.hasPro
import com.dorderio.app.utilities.isBrandKit
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isSignedOut
import com.dorderio.app.utilities.openForEditing
import com.dorderio.app.utilities.showUpsell
import com.dorderio.app.utilities.test.viewer
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.contentDescription
import com.dorderio.core.util.getFromJson
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toggleSystemUi
import com.dorderio.core.util.waitFor
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.core.view.TextView
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.setPagePosition
import extensions.showShowcase
import extensions.showcaseTarget
import com.dorderio.core.util.withArgs
import com.dorderio.app.utilities.Analytics
import services.Prefs
import showcase.ShowcaseTarget
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.appResources
import com.dorderio.core.base.setOnApplyWindowInsets as applyWindowInsets
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.intResource as getInt
import com.dorderio.core.base.horizontalInset

class ViewerActivity : PagerActivity() {

    /**
     * Gson type token used by getFromJson to turn the "argProject" JSON extra back into a Project.
     */
    class ProjectTypeToken : TypeToken<Project>()

    companion object {

        const val DEFAULT_PAGE_INDEX = 0

        /**
         * Calls less than 100 ms after the last accepted one are dropped; e.g. accepted at 1000, a
         * call at 1050 fails 1000 < 950 and returns.
         */
        private fun toggleControls(activity: ViewerActivity, visibility: Int) {
            activity.run {
                val now = System.currentTimeMillis()

                if (lastUiToggleTime < now - 100) { // debounce
                    lastUiToggleTime = now
                } else
                    return

                // A cleared FULLSCREEN flag means the system bars are visible. The
                // suppressOverview flag is consumed once so that an overview already opened by
                // onResume is not opened twice.
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    animateOverlay(true)

                    if (suppressOverview)
                        suppressOverview = false
                    else
                        showOverview()
                } else {
                    // Going fullscreen resets suppressOverview so the next reveal opens the
                    // overview, and clearing the back stack closes any open overview.
                    suppressOverview = false

                    animateOverlay(false)

                    supportFragmentManager.clearBackStack()
                }
            }
        }
    }

    @LayoutRes
    override fun getLayoutResId() = R.layout.activity_viewer

    lateinit var userId: String
    lateinit var project: Project

    /**
     * Back closes the viewer outright instead of popping the overview fragment.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // When the overview is popped, the screen returns to immersive mode.
        if (supportFragmentManager.backStackEntryCount == 0)
            hideSystemUi()
    }

    override fun getOffscreenPageLimit() = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both values are read before super.onCreate; onResume compares this user id with the
        // current one, and a missing project falls back to an empty Project that is rejected
        // below.
        userId = savedInstanceState?.getString("argUserId") ?: currentUserId().toString()
        project = intent.extras?.getFromJson("argProject", ProjectTypeToken()) ?: Project()
        super.onCreate(savedInstanceState)

        bottomInset = 0

        // With no encoded id there is nothing to show, so the activity finishes before any
        // listener is attached.
        if (project.encodedId.isEmpty()) {
            finish()
            return
        }

        window.decorView.setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener {
            override fun onSystemUiVisibilityChange(visibility: Int) {
                // If delayedCommand is false, the block goes to waitFor with a condition on
                // delayedCommand, and when it runs it reads the decor view's current
                // systemUiVisibility instead of the value passed in.
                if (delayedCommand) {
                    toggleControls(this@ViewerActivity, visibility)
                } else {
                    window?.decorView?.let {
                        it.waitFor({ delayedCommand }) {
                            toggleControls(this@ViewerActivity, systemUiVisibility)
                        }
                    }
                }
            }
        })

        // The event is logged only on a fresh launch, not on recreation.
        if (savedInstanceState == null)
            Analytics.logEvent("Viewer Opened")

        // Saved state takes precedence over the intent extra. In fullscreen, the overlay starts
        // pushed down by the container size, the same offset that animateOverlay(false) uses.
        val fromSavedInstance = savedInstanceState?.getBoolean("argFullscreen") ?: false
        if (if (savedInstanceState != null) fromSavedInstance else intent.getBooleanExtra("argFullscreen", false)) {
            controlsVisible = false
            findViewById<ConstraintLayout>(R.id.clOverlay).translationY = appResources!!.getDimension(R.dimen.viewer_overview_container_size)
            hideSystemUi()
        } else {
            controlsVisible = true

            // On a fresh non-fullscreen launch, the overview opens once in onResume.
            if (savedInstanceState == null)
                openOverviewOnResume = true
        }

        // PDFs highlight the whole screen instead of the pager
        val showcase = if (project.isPdf) {
            // The showcase bounds cover the whole screen, taken from screenSize.
            val point = screenSize
            val rect = Rect(0, 0, point.x, point.y)
            ShowcaseTarget(com.dorderio.core.base.getString(R.string.pinch_to_zoom), null).apply { bounds = rect }
        } else
            viewPager.showcaseTarget(R.string.pinch_to_zoom)

        showShowcase(showcase, R.string.prefsShowcaseViewer, onlyOnce = true, dismissible = true)

        // The first page shown is counted too ("1 of n"), not only the ones paged to.
        findViewById<TextView>(R.id.tvPage).text = formatString(R.string.d1_of_d2, viewPager.currentItem + 1, project.pages.size)
    }

    fun onEventMainThread(event: Event) {
        when (event.type) {
            "cmdNotifyProUnlocked" ->
                findViewById<FrameLayout>(R.id.flWaterMark).visibility = View.GONE
            "cmdPageSelected" ->
                selectPage(event.number)
            "cmdUpdateProject" -> {
                // Only an update for the same project is taken. It is written back into the intent
                // so a recreated activity parses the new JSON in onCreate.
                if (event.project == project) {
                    project = event.project!!
                    intent?.putExtra("argProject", project.toJson())
                    reloadPages()
                }
            }
            else ->
                handleEvent(event)
        }
    }

    override fun onPageSelected(position: Int) {
        // Only a position that differs from selectedPage is broadcast, so a page chosen through
        // cmdPageSelected does not send the event again. With 5 pages, position 2 shows "3 of 5".
        if (position != selectedPage)
            Event("cmdPageSelected", position).send(0L)

        updatePage(position)

        findViewById<TextView>(R.id.tvPage).text = formatString(R.string.d1_of_d2, position + 1, project.pages.size)
    }

    /**
     * Set only on a fresh non-fullscreen create and cleared by the first onResume.
     */
    private var openOverviewOnResume = false
    /**
     * True while the overlay should be on screen; the insets listener re-applies the shown offset
     * when it is true.
     */
    private var controlsVisible = false
    /**
     * Timestamp for the 100 ms debounce in toggleControls.
     */
    private var lastUiToggleTime = 0L

    /**
     * Set when onResume opens the overview itself, so the following visibility change only clears
     * it.
     */
    private var suppressOverview = false

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)

        viewer.button.fullscreen.set(findViewById<FloatingActionButton>(R.id.bFullscreen))

        viewer.button.edit.set(findViewById<FloatingActionButton>(R.id.bEdit))

        // In landscape, the container's width takes its configured height and its height fills the
        // parent, so the top strip becomes a side strip. The overlay is padded at its start by the
        // overview size to clear it.
        if (isLandscape) {
            findViewById<FragmentContainerView>(R.id.container).run {
                val params = layoutParams
                params.width = params.height
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            findViewById<ConstraintLayout>(R.id.clOverlay).run {
                setPaddingRelative(
                    dimenPx(R.dimen.viewer_overview_size),
                    paddingTop,
                    paddingEnd,
                    paddingBottom
                )
            }
        }

        // The container grows by the insets on its fixed side; e.g. a size of 120 px with a 63 px
        // top inset gives a height of 183 px in portrait.
        findViewById<FragmentContainerView>(R.id.container).applyWindowInsets { insets ->
            layoutParams.width =
                if (!isLandscape)
                    ViewGroup.LayoutParams.MATCH_PARENT
                else
                    dimenPx(R.dimen.viewer_overview_container_size) + insets.horizontalInset

            layoutParams.height =
                if (!isLandscape)
                    dimenPx(R.dimen.viewer_overview_container_size) + insets.systemWindowInsetTop
                else
                    ViewGroup.LayoutParams.MATCH_PARENT

            requestLayout()
        }

        // The stored bottom inset lifts the overlay above the navigation bar in animateOverlay,
        // and the watermark grows to at least that height. The overlay is animated again so the
        // new offset takes effect.
        findViewById<ConstraintLayout>(R.id.clOverlay).applyWindowInsets { insets ->
            bottomInset = insets.systemWindowInsetBottom

            (layoutParams as ViewGroup.MarginLayoutParams).run {
                leftMargin = insets.systemWindowInsetLeft
                rightMargin = insets.systemWindowInsetRight
            }

            requestLayout()

            if (insets.systemWindowInsetBottom > this@ViewerActivity.findViewById<TextView>(R.id.tvWatermark).height) {
                this@ViewerActivity.findViewById<TextView>(R.id.tvWatermark).run {
                    layoutParams.height = insets.systemWindowInsetBottom
                    requestLayout()
                }
            }

            if (controlsVisible)
                animateOverlay(true)
        }

        findViewById<TextView>(R.id.tvWatermark).text = formatString(R.string.powered_by_s, Prefs.appName)

        // Pro or brand-kit users never see the watermark; for the others, tapping it opens the
        // upsell, and cmdNotifyProUnlocked can hide it later.
        if (hasPro() || isBrandKit() || isPro()) {
            findViewById<FrameLayout>(R.id.flWaterMark).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvWatermark).setOnClickListener {
                this@ViewerActivity.showUpsell("Remove viewer watermark")
            }
        }

        // Closes the overview and slides the overlay out before hiding the system UI; the
        // resulting visibility change reaches toggleControls, which repeats the hiding path.
        findViewById<FloatingActionButton>(R.id.bFullscreen).setOnClickListener {
            supportFragmentManager.clearBackStack()
            animateOverlay(false)
            window.decorView.requestLayout()
            hideSystemUi()
        }

        findViewById<FloatingActionButton>(R.id.bEdit).setOnClickListener {
            openForEditing(this, project, "viewer_screen", true)
        }

        findViewById<FloatingActionButton>(R.id.bFullscreen).contentDescription(R.string.fullscreen)

        findViewById<FloatingActionButton>(R.id.bEdit).contentDescription(if (project.isPdf) R.string.import_and_edit else R.string.edit)

        run {
            // The edit button appears only when argHideImport is unset and the project is a PDF or
            // canEdit() is true.
            if (!intent.getBooleanExtra("argHideImport", false) && (project.isPdf || canEdit()))
                findViewById<FloatingActionButton>(R.id.bEdit).show()
        }
    }


    override fun onResume() {
        super.onResume()

        // After a user switch, the viewer stays open only for a signed-in user viewing a PDF whose
        // shareUrl equals its path.
        if (userId != currentUserId().toString()) {
            if (isSignedOut() || !project.isPdf || project.shareUrl != project.path) {
                finish()
                return
            }
        }

        // The overview is opened here once; suppressOverview stops the next reveal from opening a
        // second one.
        if (openOverviewOnResume) {
            openOverviewOnResume = false
            suppressOverview = true
            showOverview()
        } else if (supportFragmentManager.backStackEntryCount == 0)
            hideSystemUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argUserId", userId)
        // The state is saved as fullscreen exactly when the overview is not on the back stack.
        outState.putBoolean("argFullscreen", supportFragmentManager.backStackEntryCount == 0)
        // Resets the debounce so the first visibility change after recreation is not dropped.
        lastUiToggleTime = 0L
    }

    private fun hideSystemUi() =
        toggleSystemUi(false, true)

    override fun addPageFragments() {
        // Adds one viewer page per project page; onPageFragmentCreated then gives each page the
        // project JSON.
        project.pages.forEach { add(Screen.VIEWER_PAGE) }
    }

    override fun onPageFragmentCreated(position: Int, page: ScreenType, pageFragment: ScreenFragment) {
        pageFragment.withArgs("argProject" to project.toJson())
    }

    private var bottomInset = 0

    /**
     * Showing moves the overlay up by bottomInset (e.g. 48 gives -48), and hiding moves it down by
     * the container size, off screen. controlsVisible changes at once, not when the animation
     * ends.
     */
    private fun animateOverlay(show: Boolean) = findViewById<ConstraintLayout>(R.id.clOverlay).run {
        animate().apply {
            controlsVisible = show
            translationY(
                if (show) -bottomInset.toFloat()
                else appResources!!.getDimension(R.dimen.viewer_overview_container_size)
            )
            duration = getInt(android.R.integer.config_mediumAnimTime).toLong()
            interpolator = if (show) DecelerateInterpolator() else AccelerateInterpolator()
        }
    }

    /**
     * The overview gets the project and the current page, slides in from the left in landscape or
     * from the top in portrait, and goes on the back stack so that back and fullscreen can close
     * it.
     */
    private fun showOverview() {
        Screen.VIEWER_OVERVIEW.create().also { f ->
            f.withArgs("argProject" to project.toJson())
            setPagePosition(f, selectedPage)
            openFragment(f, R.id.container, if (isLandscape) Transition.LEFT else Transition.TOP, addToBackStack = true)
        }
    }
}
