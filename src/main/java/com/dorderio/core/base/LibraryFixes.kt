package com.dorderio.core.base

import androidx.fragment.app.Fragment

fun colorOf(fragment: Fragment, resId: Int): Int = colorOf(fragment.requireContext(), resId)
fun accentColor(fragment: Fragment): Int = accentColor(fragment.requireContext())
fun backgroundColor(fragment: Fragment): Int = backgroundColor(fragment.requireContext())
