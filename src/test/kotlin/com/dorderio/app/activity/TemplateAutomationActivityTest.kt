/*
 * Runs the automation flow end to end under Robolectric, against the server from
 * StandInServerTest. A user with one company signs in, the drawer leads to the banner carousel,
 * and the automation banner opens TemplateAutomationActivity. The form's edited values and an
 * uploaded image then come back in the designs the server makes. Each screen is built from the
 * intent the previous one started. settle advances the main looper while replies arrive, and
 * fields and fragments search the view and fragment trees for the controls the test needs.
 */
package com.dorderio.app.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.tour.BannerCarousel
import com.dorderio.app.fragments.tour.TourBanner
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J10: from the main screen's automation banner the user fills the company's placeholders and the server makes the designs. */
@RunWith(RobolectricTestRunner::class)
class TemplateAutomationActivityTest : StandInServerTest() {

    /**
     * idleFor moves the looper clock on 50 ms per round, so delayed posts run too; after 150
     * rounds it returns without failing.
     */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(20)
        }
    }

    /**
     * Collects every EditText under a view, depth-first in layout order.
     */
    private fun fields(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Flattens a fragment list together with all nested child fragments, so fragments hosted
     * inside others are found as well.
     */
    private fun fragments(f: List<Fragment>): List<Fragment> = f + f.flatMap { fragments(it.childFragmentManager.fragments) }

    @Test
    fun automationBannerMakesDesignsFromTheCompanysPlaceholders() {
        val user = server.addUser("ann@example.com", "secret1")
        // The company's placeholders fill the form: phone 555 comes prefilled, and image_shop
        // starts empty.
        user.companies.put(JSONObject().put("id", 7).put("name", "Blue Bakery").put("placeholders", JSONObject().put("company_name", "Blue Bakery").put("phone", "555").put("image_shop", "")))
        signIn(user)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle { landing.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle()
        // The drawer -> Projects: the carousel shows once the drawer closes
        main.openDrawer()
        settle()
        fun textViews(v: View): List<android.widget.TextView> = when (v) {
            is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
            is android.widget.TextView -> listOf(v)
            else -> emptyList()
        }
        textViews(main.window.decorView).first { it.text == main.getString(R.string.templates) && it.hasOnClickListeners() }.performClick()
        main.onDrawerToggled(false) // the drawer's closed callback, which Robolectric's DrawerLayout never animates to
        var carousel: BannerCarousel? = null
        // Only a carousel whose view exists counts; the captured variable keeps the match for the
        // next step.
        settle { carousel = fragments(main.supportFragmentManager.fragments).filterIsInstance<BannerCarousel>().firstOrNull { it.view != null }; carousel != null }
        carousel!!.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).currentItem = carousel!!.pages.indexOf(Screen.TOUR_BANNER_AUTOMATION) // swiped to the automation banner
        var banner: TourBanner? = null
        // The automation page's banner fragment appears once the pager has moved to it.
        settle { banner = fragments(main.supportFragmentManager.fragments).filterIsInstance<TourBanner>()
            .firstOrNull { it.banner == Screen.TOUR_BANNER_AUTOMATION && it.view != null }; banner != null }
        banner!!.requireView().performClick()
        var next: android.content.Intent? = null
        settle { next = shadowOf(main).nextStartedActivity; next != null }
        assertEquals(TemplateAutomationActivity::class.java.name, next!!.component?.className)

        val activity = Robolectric.buildActivity(TemplateAutomationActivity::class.java, next).setup().get()
        // Each field's hint is its placeholder key, which is how the phone and image fields are
        // told apart.
        val phone = fields(activity.window.decorView).single { it.hint == "phone" }
        assertEquals("555", phone.text.toString())
        phone.setText("556")
        // The image placeholder's field opens the photo picker; the picked file is uploaded and the field takes its address
        val image = fields(activity.window.decorView).single { it.hint == "image_shop" }
        image.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, opened).setup().get()
        val file = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "shop.png")
        // Writes a 2160×1080 PNG to the cache so the picker has a real file to upload.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(2160, 1080, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file)
        picker.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.editor.DeviceMediaPicker>().first().pick(android.net.Uri.fromFile(file))
        settle { picker.isFinishing }
        // Robolectric does not pass the picker's result back, so it is delivered to the form by
        // hand.
        shadowOf(activity).receiveResult(opened, android.app.Activity.RESULT_OK, shadowOf(picker).resultIntent)
        settle { image.text.isNotEmpty() }
        val uploaded = image.text.toString()
        activity.findViewById<Button>(R.id.bNext).performClick()
        // The wait ends once the server has made both designs.
        settle { server.designsOf(user).size == 2 }
        val sent = JSONObject(String(server.received.first { it.path.endsWith("brand/companies/7/automations") }.body))
        assertEquals("brand", sent.getString("type"))
        val made = server.designsOf(user)
        assertEquals(setOf("Blue Bakery - Sale poster", "Blue Bakery - Event invitation"), made.map { it.getString("name") }.toSet())
        assertEquals("556", made.first().getJSONObject("placeholders").getString("phone"))
        // The server resized the uploaded image before the designs were made with it
        assertEquals(uploaded, JSONObject(String(server.received.single { it.path.endsWith("/automations/resize") }.body)).getString("url"))
        // The designs take the server's resized copy, 1080 px wide
        val resized = made.first().getJSONObject("placeholders").getString("image_shop")
        // Scaling the 2160×1080 upload to 1080 px wide keeps its 2:1 ratio, which gives 1080×540.
        assertEquals(1080 to 540, javax.imageio.ImageIO.read(java.net.URL(resized)).let { it.width to it.height })
        var progress: android.content.Intent? = null
        // The progress screen starts only after the server's answer reaches the form.
        settle { shadowOf(activity).nextStartedActivity?.also { progress = it } != null } // the server's answer reaches the screen
        assertEquals(BusinessOnboardingProgressActivity::class.java.name, progress?.component?.className)
    }
}
