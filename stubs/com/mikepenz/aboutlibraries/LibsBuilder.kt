// Stand-in for com.mikepenz.aboutlibraries.LibsBuilder (AboutLibraries, members under their R8 names as the code
// calls them): collects the licence-screen options and H(context, activityClass) makes the Intent that opens that
// screen with the options (extra "data") and the title (extra "ABOUT_LIBRARIES_TITLE"). The mapping of U, V and
// a0 to the library's switches is inferred from the call site (auto-detect off, licence/version shown).
package com.mikepenz.aboutlibraries

import android.content.Context
import android.content.Intent
import java.io.Serializable
import java.lang.reflect.Field

class LibsBuilder : Serializable {
    var autoDetect = true
    var aboutShowIcon = true
    var showVersion = false
    var libraries: Array<out String> = emptyArray()
    var excludeLibraries: Array<out String> = emptyArray()
    var activityTitle: String? = null
    /** Names of the R.string fields that hold the library definitions. */
    var fields: Array<String> = emptyArray()

    /** withAutoDetect */
    fun U(value: Boolean): LibsBuilder = apply { autoDetect = value }

    /** withAboutIconShown */
    fun V(value: Boolean): LibsBuilder = apply { aboutShowIcon = value }

    /** withVersionShown */
    fun a0(value: Boolean): LibsBuilder = apply { showVersion = value }

    /** withLibraries */
    fun X(vararg names: String): LibsBuilder = apply { libraries = names }

    /** withExcludedLibraries */
    fun Z(vararg names: String): LibsBuilder = apply { excludeLibraries = names }

    /** withActivityTitle */
    fun W(title: String): LibsBuilder = apply { activityTitle = title }

    /** withFields */
    fun Y(fields: Array<Field>): LibsBuilder = apply { this.fields = fields.map { it.name }.toTypedArray() }

    /** intent(context, activityClass) */
    fun H(context: Context, clazz: Class<*>): Intent =
        Intent(context, clazz).putExtra("data", this).putExtra("ABOUT_LIBRARIES_TITLE", activityTitle)
}
