package com.dorderio.app

import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.ScreenFragment

/**
 * The app's screens (fragments shown in an activity's container). Each entry names its fragment
 * class, which create() instantiates (by name, so an entry does not tie this file to its screen's
 * build) with the entry's name as its "argScreen" argument. One entry per line.
 */
enum class Screen(private val fragmentClass: String) : ScreenType {
    BUBBLE_GAME("com.dorderio.app.fragments.tour.BubbleGame"),
    TOUR_INTRO("com.dorderio.app.activity.main.IntroTour"),
    ONBOARDING_WELCOME("com.dorderio.app.fragments.tour.OnboardingWelcome"),
    FORMAT_SETUP_PAGE("com.dorderio.app.fragments.tour.FormatSetupPage"),
    SETUP_USER_TYPE("com.dorderio.app.fragments.tour.OnboardingWelcome"),
    BUSINESS_ONBOARDING_EMPLOYEES("com.dorderio.app.fragments.tour.BusinessOnboarding"),
    SETUP_PLACEHOLDERS_DETAILS("com.dorderio.app.fragments.tour.SetupPlaceholdersDetails"),
    HELP_CENTER("com.dorderio.app.fragments.settings.HelpCenter"),
    OPEN_SOURCE_LICENSES("com.dorderio.app.fragments.settings.OpenSourceLicenses"),
    UPGRADE_BUSINESS_AS_MEMBER("com.dorderio.app.fragments.UpgradeBusinessAsMember"),
    USER_PROJECTS("com.dorderio.app.fragments.UserProjects"),
    PROJECT_FOLDERS("com.dorderio.app.fragments.ProjectFolders"),
    FRIEND_PROJECTS("com.dorderio.app.fragments.FriendProjects"),
    VIEWER_PAGE("com.dorderio.app.fragments.create.ViewerPage"),
    FORMATS("com.dorderio.app.fragments.create.Formats"),
    BLANK("com.dorderio.app.fragments.create.CustomFormat"),
    HOME_TOOLS("com.dorderio.app.fragments.HomeTools"),
    MORE("com.dorderio.app.fragments.HomeTools"),
    CONVERT("com.dorderio.app.fragments.UserPdfs"),
    USER_PDFS("com.dorderio.app.fragments.UserPdfs"),
    SCHEDULE("com.dorderio.app.fragments.Schedule"),
    UPGRADE_CAROUSEL("com.dorderio.app.fragments.tour.BannerCarousel"),
    CREATE("com.dorderio.app.fragments.create.Create"),
    TEMPLATES("com.dorderio.app.fragments.Templates"),
    GRID_TEMPLATES("com.dorderio.app.fragments.GridTemplates"),
    PLACEHOLDERS("com.dorderio.app.fragments.Placeholders"),
    GENERATED_TEMPLATES("com.dorderio.app.fragments.template.GeneratedTemplates"),
    VIEWER_OVERVIEW("com.dorderio.app.fragments.create.ViewerOverview"),
    FORMAT_SELECTION("com.dorderio.app.fragments.editor.FormatSelection"),
    BANNER_CAROUSEL("com.dorderio.app.fragments.tour.BannerCarousel"),
    TOUR_BANNER_CUSTOMIZATION_TRIAL("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_UPGRADE("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_FLUER("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_CONVERT("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_AI_IMAGE("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_ANIMATION("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_AI_WRITE("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_BACKGROUND_REMOVER("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_AUTOMATION("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_SHARE("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_FONTS("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_ANNOTATION("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_PDF_EDITOR("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_IMAGES("com.dorderio.app.fragments.tour.TourBanner"),
    TOUR_BANNER_VIDEO_EDITOR("com.dorderio.app.fragments.tour.TourBanner"),
    BRAND_ASSETS("com.dorderio.app.fragments.library.BrandAssets"),
    BRAND_KIT("com.dorderio.app.fragments.library.BrandKit"),
    BRAND_KIT_COLORS("com.dorderio.app.fragments.library.BrandKitColors"),
    BRAND_KIT_TEXTS("com.dorderio.app.fragments.library.BrandKitTexts"),
    BRAND_KIT_LOGOS("com.dorderio.app.fragments.library.BrandKitLogos"),
    BRAND_KIT_IMAGES("com.dorderio.app.fragments.library.BrandKitImages"),
    BRAND_KIT_ICONS("com.dorderio.app.fragments.library.BrandKitIcons"),
    BRAND_KIT_FOLDERS("com.dorderio.app.fragments.library.BrandKitFolders"),
    COLORS("com.dorderio.app.fragments.Colors"),
    RESTRICTED_PICKER("com.dorderio.app.fragments.editor.RestrictedPicker"),
    PULL_OUT_PRINT_IMAGES("com.dorderio.app.fragments.editor.PullOutPrintImages"),
    PULL_OUT_PRINT_BLEED("com.dorderio.app.fragments.editor.PullOutPrintBleed"),
    PULL_OUT_PRINT_PROOF("com.dorderio.app.fragments.editor.PullOutPrintProof"),
    PULL_OUT_PAGE_ORDER("com.dorderio.app.fragments.editor.PullOutPageOrder"),
    PULL_OUT_MEDIA_LICENSE_PAYMENT("com.dorderio.app.fragments.editor.PullOutMediaLicensePayment"),
    ONLINE_PHOTO_PICKER("com.dorderio.app.fragments.create.OnlinePhotoPicker"),
    ONLINE_ELEMENT_PICKER("com.dorderio.app.fragments.editor.OnlineElementPicker"),
    DEVICE_PHOTO_PICKER("com.dorderio.app.fragments.editor.DevicePhotoPicker"),
    FACEBOOK_PHOTO_PICKER("com.dorderio.app.fragments.editor.FacebookPhotoPicker"),
    PLATFORM_PHOTO_PICKER("com.dorderio.app.fragments.editor.PlatformPhotoPicker"),
    MEDIA_SOURCE_PICKER("com.dorderio.app.fragments.editor.MediaSourcePicker"),
    IMPORT_PDF("com.dorderio.app.fragments.ImportPdf"),
    PULL_OUT_PHOTO_PICKER("com.dorderio.app.fragments.create.OnlinePhotoPicker"),
    NETWORK_PICKER("com.dorderio.app.widget.NetworkPicker"),
    ;

    override fun create(): ScreenFragment =
        (Class.forName(fragmentClass).getDeclaredConstructor().newInstance() as ScreenFragment).also { fragment ->
            fragment.arguments = (fragment.arguments ?: android.os.Bundle()).apply { putString("argScreen", name) }
        }
}
