package com.dorderio.core.fragment

import com.dorderio.core.base.receivesEvents
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.Pager
import com.google.android.material.appbar.AppBarLayout
import com.dorderio.core.base.ScreenType

/**
 * A screen of the app: a fragment with its own layout ([layoutId]), shown in an activity's
 * container or as a page of a pager. The view is inflated here; subclasses build it in
 * [onCreateView] (savedInstanceState form) and fill it in [onViewReady].
 */
abstract class ScreenFragment : Fragment() {

    /** Which screen this is, if it is one of the app's screen types. */
    open val screen: ScreenType? get() = null

    /** Whether the toolbar shows the app's branding (its logo) rather than this screen's title. */
    open val showBrandingInsteadOfTitle: Boolean get() = false

    /** The layout inflated as this screen's view. */
    open val layoutId: Int get() = layoutId()

    open fun layoutId(): Int = 0

    /** True when the fragment was recreated from saved state. */
    var recreated = false
        private set

    /** The hosting activity while this screen is attached and its activity is not finishing. */
    val lifecycleActivity: androidx.fragment.app.FragmentActivity?
        get() = activity?.takeIf { isAdded && !it.isFinishing }

    /** Whether the screen is at least 600dp wide at its narrowest (a tablet). */
    val isTablet: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600

    /** Whether the display is in landscape. */
    @get:JvmName("inLandscape")
    val isLandscape: Boolean get() = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    fun isLandscape(): Boolean = isLandscape

    /** Size of the display in px. */
    val screenSize: android.graphics.Point
        get() = resources.displayMetrics.let { android.graphics.Point(it.widthPixels, it.heightPixels) }

    /** Whether the user can see this screen now. */
    val visibleToUser: Boolean get() = isAdded && view?.isShown == true && userVisibleHint

    /** The pager this screen is a page of, if any. */
    open val parentPager: Pager? get() = parentFragment as? Pager ?: activity as? Pager

    private var viewCache: HashMap<Int, View?>? = null

    override fun onAttach(context: Context) {
        Config.fragmentCallbacks?.onFragmentPreAttached(this)
        super.onAttach(context)
        com.dorderio.core.base.rememberContext(context)
        Config.fragmentCallbacks?.onFragmentAttached(this, context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Config.fragmentCallbacks?.onFragmentPreCreated(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        recreated = savedInstanceState != null
        Config.fragmentCallbacks?.onFragmentCreated(this, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId.takeIf { it != 0 }?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateView(savedInstanceState)
        onViewReady(savedInstanceState)
    }

    /** Sets up the inflated view. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /** Fills the view once it is set up. */
    open fun onViewReady(savedInstanceState: Bundle?) {}

    override fun onStart() {
        super.onStart()
        de.greenrobot.event.EventBus.getDefault().let { if (!it.isRegistered(this) && receivesEvents()) it.register(this) }
        Config.fragmentCallbacks?.onFragmentStarted(this)
    }


    override fun onResume() {
        super.onResume()
        Config.fragmentCallbacks?.onFragmentResumed(this)
    }

    override fun onPause() {
        Config.fragmentCallbacks?.onFragmentPaused(this)
        super.onPause()
    }

    override fun onStop() {
        de.greenrobot.event.EventBus.getDefault().unregister(this)
        Config.fragmentCallbacks?.onFragmentStopped(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Config.fragmentCallbacks?.onFragmentSaveInstanceState(this, outState)
    }

    override fun onDestroyView() {
        viewCache?.clear()
        super.onDestroyView()
        Config.fragmentCallbacks?.onFragmentViewDestroyed(this)
    }

    override fun onDestroy() {
        Config.fragmentCallbacks?.onFragmentPreDestroyed(this)
        super.onDestroy()
        Config.fragmentCallbacks?.onFragmentDestroyed(this)
    }

    override fun onDetach() {
        super.onDetach()
        Config.fragmentCallbacks?.onFragmentDetached(this)
    }

    /** Looks a view of this screen up by id, once. */
    open fun getCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache[id] ?: view?.findViewById<View>(id)?.also { cache[id] = it }
    }

    open fun clearViewCache() { viewCache?.clear() }

    /** The hosting ToolbarActivity, if there is one. */
    open fun toolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

    /** Shows or hides this screen's progress view (R.id.progressMain), else the activity's. */
    open fun setProgressVisibility(visibility: Int) {
        val progress = getCachedView(com.dorderio.menus.R.id.progressMain)
        if (progress != null) progress.visibility = visibility else toolbarActivity()?.setProgressVisibility(visibility)
    }

    /** Whether the screen should reload when shown again. */
    open fun requiresRefresh(): Boolean = false

    /** Called when the user can now (or no longer) see this screen in its pager. */
    open fun onUserVisibilityChanged(visible: Boolean) {}

    /** Called when this screen becomes the visible page of its pager. */
    open fun onPageVisible() {}

    /** Called when the hosting app bar moves. */
    open fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {}

    /** Called when the activity restores its own toolbar; screens may set their title again. */
    open fun onToolbarReset() {}

    /** Whether this screen may be popped off the back stack. */
    open fun canPop(): Boolean = true

    /** Whether this screen's content scrolls inside its parent. */
    open fun isChildScrollable(): Boolean = true

    /** Default height of the screen when it wraps its content, in px (0: match parent). */
    open fun defaultHeight(): Int = 0

    /** Gives the screen a chance to consume back; true means it did. */
    open fun onBackPressed(): Boolean = false

    fun hideKeyboard() {
        val v = activity?.currentFocus ?: view ?: return
        (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /** Pops this screen off its activity's back stack, or finishes the activity at its root. */
    open fun closeScreen() {
        val fm = activity?.supportFragmentManager ?: return
        if (fm.backStackEntryCount > 0) fm.popBackStack() else activity?.finish()
    }
}
