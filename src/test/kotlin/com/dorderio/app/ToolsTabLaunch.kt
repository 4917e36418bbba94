package com.dorderio.app

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.HomeTools
import com.dorderio.menus.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [condition] holds; fails after 10 s. */
fun settleUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** The main screen as the launcher opens it for the signed-in user, on its More tab (the tools, HomeTools) */
fun toolsTabFromLauncher(): MainActivity {
    val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
    settleUntil("the main screen") { landing.isFinishing }
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    // The first tab has loaded what it shows (its print products, unless cached) before the tab changes.
    settleUntil("the first tab") { com.dorderio.standin.StandInServerTest.server.received.any { it.path.endsWith("print/products") } || com.dorderio.app.model.Cache.printProducts.isNotEmpty() }
    val settled = System.currentTimeMillis() + 300
    settleUntil("the first tab's answers") { System.currentTimeMillis() > settled }
    val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
    nav.getViewAtPosition((0 until nav.itemsCount).first { nav.getItem(it).getTitle(main) == main.getString(R.string.more) }).performClick()
    settleUntil("the tools") { main.currentFragment is HomeTools }
    return main
}
