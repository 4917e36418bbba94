package com.dorderio.app.model

/** The two onboarding paths; saved by ordinal */
enum class OnboardingType {
    PERSONAL,
    BUSINESS
}
