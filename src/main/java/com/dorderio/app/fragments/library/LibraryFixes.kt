package com.dorderio.app.fragments.library

import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.App

/** Whether this app is installed, asked from a brand kit screen. */
internal fun App.isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } ?: false

/** The app's package name. */
internal fun App.packageName(): String = packageName
