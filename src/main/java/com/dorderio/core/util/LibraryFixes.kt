package com.dorderio.core.util

import android.widget.Toast
import androidx.fragment.app.Fragment

@JvmName("toastResourceFrom") fun toastResource(fragment: Fragment?, resId: Int): Toast? = toastResource(fragment?.context, resId)
@JvmName("toastTextFrom") fun toastText(fragment: Fragment?, text: CharSequence?): Toast? = toastText(fragment?.context, text)
