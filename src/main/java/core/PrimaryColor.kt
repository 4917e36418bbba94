package core

import android.content.Context
import android.graphics.Color
import com.dorderio.app.utilities.currentCompany
import com.dorderio.core.base.Config

/** The brand colour of the user's company (its "primary_color"), else the installed custom colour; null when none. */
fun customPrimaryColor(context: Context): Int? =
    currentCompany()?.json?.optString("primary_color")?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Color.parseColor(if (it.startsWith("#")) it else "#$it") }.getOrNull() }
        ?: Config.customColor
