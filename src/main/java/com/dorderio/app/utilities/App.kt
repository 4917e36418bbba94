package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.PackageManager

/**
 * The apps the program knows: its sibling apps (opened or offered in the store) and the social
 * networks it posts to. Installed state comes from the package manager.
 */
enum class App(
    val displayName: String,
    val packageName: String,
    val supportsScheduling: Boolean = false,
    val canPostToProfile: Boolean = false,
    val canPostToPages: Boolean = false
) {
    THIS("Dorderio", "com.dorderio.menus"),
    DORDERIO("Dorderio", "com.dorderio.app"),
    DORDERIO_PRO("Dorderio Pro", "com.dorderio.app.pro"),
    PDF_EDITOR("PDF Editor", "com.dorderio.pdfeditor"),
    PDF_EDITOR_PRO("PDF Editor Pro", "com.dorderio.pdfeditor.pro"),
    VIDEO_EDITOR("Video Editor", "com.dorderio.videoeditor"),
    COMMUNICATOR_AI("CommunicatorAi", "com.dorderio.communicatorai"),
    WATT("Book Cover Maker", "com.dorderio.bookcover"),
    WATTPAD("Wattpad", "wp.wattpad"),
    WATTPAD_BETA("Wattpad Beta", "wp.wattpad.beta"),
    FACEBOOK("Facebook", "com.facebook.katana", supportsScheduling = true, canPostToPages = true),
    INSTAGRAM("Instagram", "com.instagram.android", supportsScheduling = true),
    TWITTER("Twitter", "com.twitter.android", supportsScheduling = true),
    // Pinterest is signed in to (its OAuth page); LinkedIn, which the app cannot authorise, gets reminders.
    PINTEREST("Pinterest", "com.pinterest", supportsScheduling = true, canPostToProfile = true),
    LINKEDIN("LinkedIn", "com.linkedin.android", supportsScheduling = true),
    YOUTUBE("YouTube", "com.google.android.youtube");

    val label: String get() = displayName

    /** The store page of this app. */
    val storeLink: String get() = "https://play.google.com/store/apps/details?id=$packageName"

    /** Whether posting to this network is offered in this build. */
    val isSupported: Boolean get() = supportsScheduling

    fun isInstalled(context: Context): Boolean = isPackageInstalled(packageName, context)

    fun displayName(): String = displayName

    // The scheduler's network rows (NetworkPicker)
    /** A network's name as the user sees it. */
    val title: String get() = displayName

    /** What adding this network does: sign in to post, or set reminders. */
    val actionTitle: Int get() = if (canPostToProfile || canPostToPages) com.dorderio.menus.R.string.sign_in else com.dorderio.menus.R.string.add_reminders

    val iconRes: Int get() = com.dorderio.menus.R.drawable.ic_schedule_24dp

    /** The icon on the dialog's sign-in button. */
    val buttonIconRes: Int get() = if (canPostToProfile || canPostToPages) com.dorderio.menus.R.drawable.ic_add_24dp else com.dorderio.menus.R.drawable.ic_schedule_24dp

    /** The network's brand colour. */
    val colorRes: Int get() = when (this) {
        FACEBOOK -> com.dorderio.menus.R.color.network_facebook
        INSTAGRAM -> com.dorderio.menus.R.color.network_instagram
        TWITTER -> com.dorderio.menus.R.color.network_twitter
        PINTEREST -> com.dorderio.menus.R.color.network_pinterest
        else -> com.dorderio.menus.R.color.network_linkedin
    }

    companion object {
        @JvmStatic
        fun isPackageInstalled(packageName: String, context: Context): Boolean = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        @JvmStatic
        fun isInstalled(packageName: String, context: Context): Boolean = isPackageInstalled(packageName, context)

        /** The mail apps a support e-mail may be sent with (package names). */
        @JvmStatic
        fun packageNames(): Array<String> = arrayOf("com.google.android.gm", "com.microsoft.office.outlook")

        /** Extras added to a support e-mail intent. */
        @JvmStatic
        fun emailExtras(): Array<Pair<String, Any?>> = arrayOf("app" to THIS.displayName)
    }
}

/** Micro-app builds: variants of the app for one use; the plain build is none of them. */
enum class MicroApp {
    WATT, SOMP, PRES, COLL;

    /** The design tools of the main app are offered in this variant. */
    fun isAvailable(): Boolean = this != COLL

    /** Animated designs are offered in this variant. */
    fun hasAnimation(): Boolean = this == PRES || this == SOMP
}

/** Why the user is being signed out; LandingActivity reads the ordinal from argLogOutFlow. */
enum class LogOutFlow { ACTIVE, SILENT, BAN }
