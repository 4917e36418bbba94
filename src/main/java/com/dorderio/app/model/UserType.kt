package com.dorderio.app.model

/**
 * What the user said the app is for (user detail "dorderio_general_use", stored as the
 * prettified name). Types with an [onboardingType] are offered on the welcome screen.
 */
enum class UserType(val onboardingType: OnboardingType?) {
    PERSONAL(OnboardingType.PERSONAL),
    BUSINESS(OnboardingType.BUSINESS),
    CLIENTS(OnboardingType.BUSINESS),
    NOT_FOR_PROFIT(OnboardingType.BUSINESS)
}
