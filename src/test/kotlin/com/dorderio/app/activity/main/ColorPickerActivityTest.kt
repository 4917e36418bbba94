/*
 * Drives ColorPickerActivity under Robolectric through two checks. The first types hex codes into
 * the activity's etName field and submits each one with the keyboard's Done action. An invalid
 * code must set an error and leave the activity open, and a valid one must finish it with
 * RESULT_OK and the colour as an int extra. The second recreates the running activity and checks
 * that the default colour list is still shown in full.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dorderio.app.fragments.Colors
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J40, the colour picker: a typed hex code that is no colour is refused; a valid one is picked. */
@RunWith(RobolectricTestRunner::class)
class ColorPickerActivityTest {
    @Test
    fun refusesAnInvalidHexCodeAndPicksAValidOne() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity::class.java).putExtra("argShowBrandKitAndAddToRecent", false)
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be typed into when this returns.
        val activity = Robolectric.buildActivity(ColorPickerActivity::class.java, intent).setup().get()
        val field = activity.findViewById<EditText>(R.id.etName)

        // '#12XZ45' has the length of a colour code, but X and Z are not hex digits. It must be
        // refused: the field gets an error text and the activity keeps running.
        field.setText("#12XZ45")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNotNull(field.error)
        assertFalse(activity.isFinishing)

        field.setText("#1E88E5")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The colour comes back in the result's "item" extra as an ARGB int with full alpha, so
        // #1E88E5 becomes 0xFF1E88E5. toInt() turns that Long literal into the signed Int that
        // getIntExtra returns.
        assertEquals(0xFF1E88E5.toInt(), shadowOf(activity).resultIntent.getIntExtra("item", 0))
    }

    // Recreating the open picker (as a configuration change does) keeps it running with its default colours shown.
    @Test
    fun aRecreatedPickerKeepsShowingItsColours() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity::class.java).putExtra("argShowBrandKitAndAddToRecent", false)
        val controller = Robolectric.buildActivity(ColorPickerActivity::class.java, intent).setup()

        // recreate() destroys and rebuilds the activity as a configuration change would.
        // controller.get() then returns the new instance, so it has to be read after this call.
        controller.recreate()
        val activity = controller.get()
        assertFalse(activity.isFinishing)
        // single() fails the test unless exactly one Colors fragment of the DEFAULT type is
        // attached, so a duplicate left behind by recreation fails here too.
        val defaults = activity.supportFragmentManager.fragments.filterIsInstance<Colors>().single { it.type == ColorsType.DEFAULT }
        assertTrue(defaults.recyclerView.isShown)
        // The adapter must hold every entry of defaultColors(). A missing adapter gives null, and
        // the comparison then fails.
        assertEquals(ColorsType.defaultColors().size, defaults.recyclerView.adapter?.itemCount)
    }
}
