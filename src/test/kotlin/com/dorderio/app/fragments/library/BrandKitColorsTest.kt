package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J40: a colour is added to a palette of the brand kit and stored. */
@RunWith(RobolectricTestRunner::class)
class BrandKitColorsTest : BrandKitTestBase() {

    @Test
    fun addsAColourToAPalette() {
        premium()
        val palette = server.addBrandAsset(user, "palettes", JSONObject().put("name", "Summer").put("colors", JSONArray()))
        val (activity, colors) = show(Screen.BRAND_KIT_COLORS.create() as BrandKitColors)
        val list = colors.recyclerView
        waitFor("the palette") { "Summer" in list.texts() }

        list.rowWith("Summer").findViewById<android.view.View>(R.id.bAdd).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("started: " + shadowOf(activity).nextStartedActivity)
        assertEquals(ColorPickerActivity::class.java.name, picker.intent.component?.className)
        colors.onActivityResult(9103, Activity.RESULT_OK, Intent().putExtra("item", 0xFF1E88E5.toInt()))

        waitFor("the colour stored in the palette") {
            server.brandAssets("colors").any { it.optLong("palette_id") == palette.getLong("id") && it.toString().contains("1E88E5", true) }
        }
    }
}
