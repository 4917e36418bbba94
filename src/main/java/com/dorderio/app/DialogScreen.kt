/*
 * Maps each dialog screen to a fragment class name. create() resolves that name with reflection
 * and builds the fragment through its no-argument constructor. Each named class must therefore
 * exist under exactly that name in the built app and have such a constructor; otherwise create()
 * throws at run time, not at build time.
 */
package com.dorderio.app

import androidx.fragment.app.Fragment
import com.dorderio.core.base.ScreenType

/**
 * The app's dialog screens (DialogScreenFragments). Each entry names its fragment class, which
 * create() instantiates (by name, like [Screen]). Screens also post these on the EventBus to have
 * the current activity show them. One entry per line.
 */
enum class DialogScreen(private val fragmentClass: String) : ScreenType {
    LANGUAGE_PICKER("com.dorderio.app.fragments.settings.LanguagePicker"),
    COUNTRY_PICKER("com.dorderio.app.fragments.CountryPicker"),
    SETUP_EMAIL_VALIDATION("com.dorderio.app.fragments.tour.SetupEmailValidation"),
    SETUP_BUSINESS("com.dorderio.app.fragments.tour.SetupBusiness"),
    SETUP_PLACEHOLDERS_COLORS("com.dorderio.app.fragments.tour.SetupPlaceholdersColors"),
    SETUP_PLACEHOLDERS_LOGO("com.dorderio.app.fragments.tour.SetupPlaceholdersLogo"),
    SETUP_PLACEHOLDERS_IMAGES("com.dorderio.app.fragments.tour.SetupPlaceholdersImages"),
    /**
     * This entry's class is OnboardingWelcome, not a class named after the entry.
     */
    SETUP_USER_TYPE("com.dorderio.app.fragments.tour.OnboardingWelcome"),
    SETUP_CONFIRMATION("com.dorderio.app.fragments.tour.SetupConfirmation"),
    QR_CODE("com.dorderio.app.fragments.QrCode"),
    BUSINESS_CATEGORY_PICKER("com.dorderio.app.fragments.tour.BusinessCategoryPicker"),
    UNIT_FILTER_PICKER("com.dorderio.app.fragments.settings.UnitFilterPicker"),
    FONT_SOURCES("com.dorderio.app.widget.FontSources"),
    GOOGLE_FONT_PICKER("com.dorderio.app.fragments.library.GoogleFontPicker"),
    IMAGE_VIEWER("com.dorderio.app.fragments.library.ImageViewer"),
    CREDIT_REWARD("com.dorderio.app.fragments.CreditReward"),
    CARD_PAYMENT("com.dorderio.app.fragments.CardPayment"),
    /**
     * Names the same class as CREDIT_REWARD, so both entries create a CreditReward fragment.
     */
    SHARE_YOUR_LOVE("com.dorderio.app.fragments.CreditReward"),
    PAYMENT_METHODS("com.dorderio.app.fragments.PaymentMethods"),
    RATE_APP("com.dorderio.app.fragments.RateApp"),
    VIDEO_PART_OPTIONS("com.dorderio.app.fragments.VideoPartOptions"),
    USER_OPTIONS("com.dorderio.app.fragments.UserOptions"),
    SCHEDULED_POST_OPTIONS("com.dorderio.app.fragments.ScheduledPostOptions"),
    ;

    /**
     * A named class that is not a Fragment fails the cast with ClassCastException. Each call
     * builds a new instance.
     */
    override fun create(): Fragment = Class.forName(fragmentClass).getDeclaredConstructor().newInstance() as Fragment
}
