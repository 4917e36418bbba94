package com.dorderio.app

import androidx.fragment.app.Fragment
import com.dorderio.core.base.ScreenType

/**
 * The app's screens (fragments shown in an activity's container). Each entry names its fragment
 * class, which create() instantiates (by name, so an entry does not tie this file to its screen's
 * build). One entry per line.
 */
enum class Screen(private val fragmentClass: String) : ScreenType {
    BUBBLE_GAME("com.dorderio.app.fragments.tour.BubbleGame"),
    TOUR_INTRO("com.dorderio.app.activity.main.IntroTour"),
    ONBOARDING_WELCOME("com.dorderio.app.fragments.tour.OnboardingWelcome"),
    FORMAT_SETUP_PAGE("com.dorderio.app.fragments.tour.FormatSetupPage"),
    ;

    override fun create(): Fragment = Class.forName(fragmentClass).getDeclaredConstructor().newInstance() as Fragment
}
