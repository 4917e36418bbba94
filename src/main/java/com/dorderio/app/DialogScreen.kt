package com.dorderio.app

import com.dorderio.app.fragments.settings.LanguagePicker
import com.dorderio.app.fragments.settings.UnitFilterPicker
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * The app's dialog screens: each creates its fragment. Screens also post these on the EventBus to
 * have the current activity show them. One entry per line; add yours in its place.
 */
enum class DialogScreen(private val factory: () -> DialogScreenFragment) : ScreenType {
    LANGUAGE_PICKER({ LanguagePicker() }),
    UNIT_FILTER_PICKER({ UnitFilterPicker() }),
    COUNTRY_PICKER({ dialogNamed("com.dorderio.app.fragments.CountryPicker") }),
    SETUP_EMAIL_VALIDATION({ dialogNamed("com.dorderio.app.fragments.tour.SetupEmailValidation") }),
    SETUP_BUSINESS({ dialogNamed("com.dorderio.app.fragments.tour.SetupBusiness") }),
    SETUP_PLACEHOLDERS_COLORS({ dialogNamed("com.dorderio.app.fragments.tour.SetupPlaceholdersColors") }),
    CREDIT_REWARD({ com.dorderio.app.fragments.CreditReward() }),
    CARD_PAYMENT({ com.dorderio.app.fragments.CardPayment() }),
    ;

    override fun create(): DialogScreenFragment = factory()
}

private fun dialogNamed(className: String): DialogScreenFragment =
    Class.forName(className).getDeclaredConstructor().newInstance() as DialogScreenFragment
