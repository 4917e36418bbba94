package com.dorderio.app.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J55: the help centre and the open-source licences. */
@RunWith(RobolectricTestRunner::class)
class HelpAndLicencesTest {

    private fun <T : View> View.all(type: Class<T>): List<T> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } + listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this))
        else listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this))

    @Test
    fun helpCentreShowsTheHelpPages() {
        val activity = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()

        val webView = activity.window.decorView.all(WebView::class.java).single()
        assertEquals("https://android-help.example/hc/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun licencesOpenFromSettingsAndListTheLibraries() {
        prefs().edit().putString("user_token", "token-of-a-free-user").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val list = settings.findViewById<ListView>(android.R.id.list)
        val licences = settings.preference(R.string.key_licenses)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === licences }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)

        val started: Intent = shadowOf(settings).nextStartedActivity
        assertEquals(OpenSourceLicensesActivity::class.java.name, started.component?.className)

        val licencesScreen = Robolectric.buildActivity(OpenSourceLicensesActivity::class.java, started).setup().get()
        ShadowLooper.idleMainLooper()
        val shown = licencesScreen.window.decorView.all(TextView::class.java).map { it.text.toString() }
        assertEquals(settings.getString(R.string.open_source_licenses), licencesScreen.title)
        assertTrue(shown.containsAll(listOf("appcompat_v7", "recyclerview_v7", "constraint_layout", "support_cardview", "Dagger2")))
        assertTrue("LeakCanary" !in shown)
    }
}
