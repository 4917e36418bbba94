package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorderio.app.model.BrandKitField
import com.dorderio.menus.R

/** What Hilt generates for EditProfileActivity: the component injects the activity (nothing is injected). */
interface EditProfileActivityComponent {
    fun inject(activity: EditProfileActivity)
}

/**
 * The user's profile: one row per profile field (name, address, phone ...) with its current value.
 * Tapping a row opens the field's editor, which saves the changed values to the account
 * (updateUserDetails); the rows are then refreshed.
 */
class EditProfileActivity : Hilt_EditProfileActivity() {

    /** The fields shown: the top-level profile fields, e-mail excepted (it is the sign-in). */
    val fields: List<BrandKitField>
        get() = BrandKitField.values().filter { it.parent == null && it != BrandKitField.EMAIL }

    private val rows = mutableMapOf<BrandKitField, TextView>()

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setTitle(R.string.edit_profile)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (field in fields) {
            val row = TextView(this).apply {
                setPadding(padding, padding, padding, padding)
                setOnClickListener { field.edit(this@EditProfileActivity, field.cachedValue) { refresh() } }
            }
            rows[field] = row
            list.addView(row)
        }
        container?.addView(ScrollView(this).apply { addView(list) },
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refresh()
    }

    /** Shows each field's title above its current value. */
    fun refresh() {
        for ((field, row) in rows)
            row.text = listOfNotNull(field.title, field.cachedValue?.takeIf { it.isNotEmpty() }).joinToString("\n")
    }
}
