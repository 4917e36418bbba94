package com.dorderio.core.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.menus.R

/**
 * Activity whose content is one screen fragment in its container. The screen is chosen by the
 * subclass (showFragment) or handed over in the intent; `itemId` and `item` are the launch extras
 * that such screens take as arguments.
 */
open class ContainerActivity : ToolbarActivity() {

    enum class ToolbarMode { TOOLBAR, TRANSPARENT_TOOLBAR, NO_TOOLBAR }

    companion object {
        /** Java form of the default-argument call showFragment(fragment). */
        @JvmStatic
        fun showFragment(activity: ContainerActivity, fragment: ScreenFragment, transition: Transition?, addToBackStack: Boolean, mask: Int, marker: Any?) =
            activity.showFragment(fragment, R.id.container, if (mask and 2 != 0) null else transition, if (mask and 4 != 0) false else addToBackStack)
    }

    open val toolbarMode: ToolbarMode get() = ToolbarMode.TOOLBAR

    override val isToolbarEnabled: Boolean get() = toolbarMode != ToolbarMode.NO_TOOLBAR

    /** The "itemId" extra of the launching intent, if any. */
    val itemId: Long? get() = intent?.takeIf { it.hasExtra("itemId") }?.getLongExtra("itemId", 0L)

    /** The "item" extra of the launching intent, if any. */
    val item: String? get() = intent?.getStringExtra("item")

    /** The layout's app bar (R.id.appBar), if it has one; a field for the Java subclasses. */
    @JvmField protected var appBarLayout: com.google.android.material.appbar.AppBarLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appBarLayout = findViewById(R.id.appBar)
        if (toolbarMode == ToolbarMode.TRANSPARENT_TOOLBAR) toolbar?.setBackgroundColor(Color.TRANSPARENT)
        // The screen the launching intent names ("argScreen"), with the intent's extras as its arguments.
        if (savedInstanceState == null) intent?.getStringExtra("argScreen")
            ?.let { name -> com.dorderio.app.Screen.values().firstOrNull { it.name == name } }
            ?.let { screen -> showFragment(screen.create().apply { requireArguments().putAll(intent.extras) }) }
    }

    /** The header view of the layout (R.id.header), if it has one. */
    open fun headerView(): View? = findViewById(R.id.header)

    override fun onBackPressed() {
        // The shown screen may consume back (e.g. to close its own search or selection).
        if (currentScreen?.onBackPressed() == true) return
        super.onBackPressed()
    }
}
