package com.dorderio.app

/*
 * Steps of the landing screen's set-up that its helper callbacks hold on to: the 14th (the ban
 * dialog's contact button, LandingOnCreate14Contact) and the 7th (the logo animation,
 * LandingOnCreate7Layout).
 */

class OnCreate14(val activity: LandingActivity)

class OnCreate7(val activity: LandingActivity)

/** Whether the device runs API 31 or later (the splash screen API). */
val LandingActivity.isAndroidROrLater: Boolean get() = isAndroidROrLater()
