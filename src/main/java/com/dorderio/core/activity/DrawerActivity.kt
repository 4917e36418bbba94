package com.dorderio.core.activity

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.core.base.Config
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R


/**
 * An activity with a navigation drawer (R.id.drawerLayout in its layout): the drawer lists the
 * drawer items ([drawerItems], by default Config.CREATE_DRAWER_ITEMS) under a header ([headerView]);
 * choosing one opens it ([setDrawerItem]: [openDrawerItem] may handle it, else its screen from
 * [createDrawerFragment] replaces the content). The toolbar's navigation button toggles the drawer.
 */
abstract class DrawerActivity : ToolbarActivity() {

    /** The item shown when the activity starts. */
    abstract val defaultDrawerItem: DrawerEntry

    /** The items the drawer lists. */
    open val drawerItems: List<DrawerEntry> get() = Config.CREATE_DRAWER_ITEMS.takeIf { it.isNotEmpty() }?.toList() ?: Config.pageStates.toList()

    open val drawerOpenDescriptionRes: Int get() = 0
    open val drawerCloseDescriptionRes: Int get() = 0
    open val isDefaultStart: Boolean get() = true
    open val isAtRootScreen: Boolean get() = supportFragmentManager.backStackEntryCount == 0
    open val showProfileMenu: Boolean get() = false
    open val bottomInset: Int get() = 0

    /** The item currently open. */
    var drawerItem: DrawerEntry? = null
        private set

    /** Drawer items by their menu item id. */
    val drawerItemsById = LinkedHashMap<Int, DrawerEntry>()

    private var menu: Menu? = null
    private var menuView: LinearLayout? = null

    private val drawerLayout: DrawerLayout? get() = findViewById(R.id.drawerLayout)

    /** The screen the current drawer item opened (the root under any pushed screens). */
    var baseFragment: ScreenFragment? = null
        private set

    /** The screen currently shown in the container. */
    val currentFragment: ScreenFragment? get() = currentScreen

    /** Where the user last touched a drawer item (the origin of the screen change). */
    var touchPoint: Point? = null

    /** Keeps the floating action button hidden. */
    var hideFab = false

    /** Whether the activity is started (visible to the user). */
    val isActive: Boolean get() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)

    /** The header at the top of the drawer (name, e-mail, picture). */
    lateinit var headerView: ViewGroup
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpDrawer()
        window?.decorView?.setOnApplyWindowInsetsListener { v, insets ->
            @Suppress("DEPRECATION")
            onApplyWindowInsets(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            v.onApplyWindowInsets(insets)
        }
        supportFragmentManager.addOnBackStackChangedListener { onBackStackChanged() }
        setupBottomNavigation()
        if (savedInstanceState == null) setDrawerItem(defaultDrawerItem)
    }

    /** Sets up the tabs (and other navigation) of the layout; called once the drawer is set up. */
    open fun setupBottomNavigation() {}

    /** Called when the back stack changed. */
    open fun onBackStackChanged() {}

    /** Marks the status bar area as selected (e.g. while a screen scrolls under it). */
    open fun setStatusBarSelected(selected: Boolean) {}

    /** Removes the screen of [screen] wherever it is shown. */
    fun removeScreen(screen: ScreenType) {
        val shown = supportFragmentManager.fragments.filter { (it as? ScreenFragment)?.screen == screen || it.arguments?.getString("argScreen") == screen.name }
        if (shown.isNotEmpty() && !isFinishing)
            supportFragmentManager.beginTransaction().apply { shown.forEach { remove(it) } }.commitAllowingStateLoss()
    }

    private fun setUpDrawer() {
        val panel = findDrawerPanel()
        headerView = LinearLayout(this).apply {
            id = R.id.vgDrawerHeaderBackground
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply { id = R.id.ivUser })
            addView(TextView(context).apply { id = R.id.tvName })
            addView(TextView(context).apply { id = R.id.tvEmail })
            // The user's credits and company (the activity fills them and sets what a tap does).
            addView(TextView(context).apply { id = R.id.bCredit })
            addView(TextView(context).apply { id = R.id.bCompany })
        }
        val items = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        menuView = items
        panel?.addView(headerView, 0)
        panel?.addView(items, 1)
        menu = PopupMenu(this, headerView).menu.also { m ->
            drawerItems.forEachIndexed { index, item ->
                val id = View.generateViewId()
                drawerItemsById[id] = item
                m.add(Menu.NONE, id, index, titleOf(item)).isCheckable = true
            }
        }
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) { showDrawerItems(); onDrawerToggled(true) }
            override fun onDrawerClosed(drawerView: View) = onDrawerToggled(false)
            override fun onDrawerStateChanged(newState: Int) {}
        })
        toolbar?.setNavigationOnClickListener {
            if (isDrawerOpen) closeDrawer()
            else if (drawerLayout?.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) openDrawer()
        }
        showDrawerItems()
    }

    private fun findDrawerPanel(): ViewGroup? {
        val layout = drawerLayout ?: return null
        return (0 until layout.childCount).map { layout.getChildAt(it) }.firstOrNull {
            val gravity = (it.layoutParams as? android.widget.FrameLayout.LayoutParams)?.gravity ?: 0
            gravity and Gravity.START == Gravity.START || gravity and Gravity.LEFT == Gravity.LEFT
        } as? ViewGroup ?: (layout.getChildAt(layout.childCount - 1) as? ViewGroup)
    }

    /** The drawer's label of [item]: its title, else its name in words. */
    open fun titleOf(item: DrawerEntry): String = item.titleRes.takeIf { it != 0 }?.let { getString(it) } ?:
        ((item as? Enum<*>)?.name ?: item.toString()).lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** The menu item of [item]. */
    fun findMenuItem(item: DrawerEntry): MenuItem? =
        drawerItemsById.entries.firstOrNull { it.value == item }?.let { menu?.findItem(it.key) }

    /** Updates the drawer's items (visibility, checked item); [showDrawerItems] then shows them. */
    open fun updateDrawerMenu() {
        val m = menu ?: return
        for (i in 0 until m.size()) m.getItem(i).let { it.isChecked = drawerItemsById[it.itemId] == drawerItem }
    }

    /** Updates the drawer's items and lists the visible ones. */
    private fun showDrawerItems() {
        updateDrawerMenu()
        val m = menu ?: return
        val list = menuView ?: return
        list.removeAllViews()
        for (i in 0 until m.size()) {
            val menuItem = m.getItem(i)
            if (!menuItem.isVisible) continue
            list.addView(TextView(this).apply {
                text = menuItem.title
                isActivated = menuItem.isChecked
                Config.viewStateSetter?.setViewActivated(this, menuItem.isChecked)
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding / 2, padding, padding / 2)
                setOnClickListener {
                    val at = IntArray(2).also { xy -> it.getLocationInWindow(xy) }
                    touchPoint = Point(at[0] + it.width / 2, at[1] + it.height / 2)
                    onNavigationItemSelected(menuItem)
                }
            })
        }
    }

    open fun onNavigationItemSelected(menuItem: MenuItem): Boolean = selectMenuItem(menuItem, touchPoint)

    /** Opens the drawer item of [menuItem], its screen growing from [at]. */
    fun selectMenuItem(menuItem: MenuItem, at: Point?): Boolean {
        val item = drawerItemsById[menuItem.itemId] ?: return false
        closeDrawer()
        setDrawerItem(item, at)
        return true
    }

    /** Opens [item]: [openDrawerItem] may handle it; otherwise its screen replaces the content. */
    fun setDrawerItem(item: DrawerEntry, at: Point? = null): Boolean {
        if (openDrawerItem(item, at)) return true
        val fragment = createDrawerFragment(item) ?: return false
        drawerItem = item
        baseFragment = fragment
        showDrawerFragment(fragment, at)
        return true
    }

    /** Handles [item] itself (another activity, a dialog ...); true when it did. */
    open fun openDrawerItem(item: DrawerEntry, at: Point?): Boolean = false

    /** The screen of [item] (none when its screen is not part of this build). */
    open fun createDrawerFragment(item: DrawerEntry): ScreenFragment? =
        try { item.take().create() as? ScreenFragment } catch (e: ClassNotFoundException) { null }

    /** Shows [fragment] as the content, replacing the back stack. */
    open fun showDrawerFragment(fragment: ScreenFragment, origin: Point?) {
        com.dorderio.core.base.clearBackStack(supportFragmentManager, null)
        showScreen(fragment)
        showDrawerItems()
    }

    open fun onApplyWindowInsets(leftInset: Int, statusBarInset: Int, rightInset: Int, navigationBarInset: Int) {}

    open fun onDrawerToggled(open: Boolean) {
        toolbar?.navigationContentDescription =
            (if (open) drawerCloseDescriptionRes else drawerOpenDescriptionRes).takeIf { it != 0 }?.let { getString(it) }
    }

    val isDrawerOpen: Boolean get() = drawerLayout?.isDrawerOpen(Gravity.START) == true

    fun openDrawer() { drawerLayout?.openDrawer(Gravity.START) }

    fun closeDrawer() { drawerLayout?.closeDrawer(Gravity.START) }

    /** Slides the content as the area above it ([open]: shows) comes or goes; the drawer stays as it is. */
    open fun slideToDrawer(open: Boolean) {
        val area = findViewById<View>(R.id.scrollContainer) ?: return
        container?.run {
            // The content starts where it was drawn before the area came (above) or went (below) and slides into place.
            translationY = (if (open) -1 else 1) * maxOf(area.height, area.layoutParams.height).toFloat()
            animate().translationY(0f).start()
        }
    }

    /** Keeps the drawer closed (and unopenable) while [lock] holds. */
    fun lockDrawer(lock: Boolean) {
        if (lock) closeDrawer()
        drawerLayout?.setDrawerLockMode(if (lock) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
        toolbar?.navigationIcon?.alpha = if (lock) 0 else 255
    }

    override fun onBackPressed() {
        // The shown screen may consume back (a folder returns to its list's top).
        if (isDrawerOpen) closeDrawer() else if (currentScreen?.onBackPressed() != true) super.onBackPressed()
    }
}
