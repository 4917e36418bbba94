package com.dorderio.app

import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.LanguagePicker
import com.dorderio.app.fragments.CountryPicker
import com.dorderio.core.base.ScreenType

/**
 * The app's dialog screens (DialogScreenFragments). Each entry creates its fragment; one entry
 * per line.
 */
enum class DialogScreen(private val factory: () -> Fragment) : ScreenType {
    LANGUAGE_PICKER({ LanguagePicker() }),
    COUNTRY_PICKER({ CountryPicker() }),
    ;

    override fun create(): Fragment = factory()
}
