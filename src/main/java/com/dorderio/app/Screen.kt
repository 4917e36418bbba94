package com.dorderio.app

import com.dorderio.app.fragments.settings.HelpCenter
import com.dorderio.app.fragments.settings.OpenSourceLicenses
import com.dorderio.app.fragments.FriendProjects
import com.dorderio.app.fragments.ProjectFolders
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.create.CustomFormat
import com.dorderio.app.fragments.create.Formats
import com.dorderio.app.fragments.create.ViewerPage
import com.dorderio.app.fragments.tour.TourBanner
import com.dorderio.core.util.withArgs
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.ScreenFragment

/** The app's screens: each creates its fragment. One entry per line; add yours in its place. */
enum class Screen(private val factory: () -> ScreenFragment) : ScreenType {
    HELP_CENTER({ HelpCenter() }),
    OPEN_SOURCE_LICENSES({ OpenSourceLicenses() }),
    USER_PROJECTS({ UserProjects() }),
    PROJECT_FOLDERS({ ProjectFolders() }),
    FRIEND_PROJECTS({ FriendProjects() }),
    VIEWER_PAGE({ ViewerPage() }),
    FORMATS({ Formats() }),
    BLANK({ CustomFormat() }),
    HOME_TOOLS({ screenNamed("com.dorderio.app.fragments.HomeTools") }),
    CREATE({ screenNamed("com.dorderio.app.fragments.create.Create") }),
    TEMPLATES({ screenNamed("com.dorderio.app.fragments.Templates") }),
    GRID_TEMPLATES({ screenNamed("com.dorderio.app.fragments.GridTemplates") }),
    PLACEHOLDERS({ screenNamed("com.dorderio.app.fragments.Placeholders") }),
    GENERATED_TEMPLATES({ screenNamed("com.dorderio.app.fragments.template.GeneratedTemplates") }),
    VIEWER_OVERVIEW({ screenNamed("com.dorderio.app.fragments.create.ViewerOverview") }),
    FORMAT_SELECTION({ screenNamed("com.dorderio.app.fragments.editor.FormatSelection") }),
    BANNER_CAROUSEL({ screenNamed("com.dorderio.app.fragments.tour.BannerCarousel") }),
    TOUR_BANNER_CUSTOMIZATION_TRIAL({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_CUSTOMIZATION_TRIAL") }),
    TOUR_BANNER_UPGRADE({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_UPGRADE") }),
    TOUR_BANNER_FLUER({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_FLUER") }),
    TOUR_BANNER_CONVERT({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_CONVERT") }),
    TOUR_BANNER_AI_IMAGE({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_AI_IMAGE") }),
    TOUR_BANNER_ANIMATION({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_ANIMATION") }),
    TOUR_BANNER_AI_WRITE({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_AI_WRITE") }),
    TOUR_BANNER_BACKGROUND_REMOVER({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_BACKGROUND_REMOVER") }),
    TOUR_BANNER_AUTOMATION({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_AUTOMATION") }),
    TOUR_BANNER_SHARE({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_SHARE") }),
    TOUR_BANNER_FONTS({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_FONTS") }),
    TOUR_BANNER_ANNOTATION({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_ANNOTATION") }),
    TOUR_BANNER_PDF_EDITOR({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_PDF_EDITOR") }),
    TOUR_BANNER_IMAGES({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_IMAGES") }),
    TOUR_BANNER_VIDEO_EDITOR({ TourBanner().withArgs("argBanner" to "TOUR_BANNER_VIDEO_EDITOR") }),
    BUBBLE_GAME({ screenNamed("com.dorderio.app.fragments.tour.BubbleGame") }),
    TOUR_INTRO({ screenNamed("com.dorderio.app.activity.main.IntroTour") }),
    ONBOARDING_WELCOME({ screenNamed("com.dorderio.app.fragments.tour.OnboardingWelcome") }),
    FORMAT_SETUP_PAGE({ screenNamed("com.dorderio.app.fragments.tour.FormatSetupPage") }),
    UPGRADE_BUSINESS_AS_MEMBER({ com.dorderio.app.fragments.UpgradeBusinessAsMember() }),
    ;

    override fun create(): ScreenFragment = factory()
}
