package com.dorderio.core.activity

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dorderio.menus.R
import com.google.android.material.appbar.AppBarLayout

/**
 * A settings screen: the preferences of [preferenceXml] shown under the toolbar. Once they are
 * loaded, [setupPreferences] fills in titles, summaries and click handlers (preference,
 * preferenceWithTitle, onClick).
 */
abstract class ToolbarPreferenceActivity : ToolbarActivity() {

    /** The preference screen's XML resource. */
    abstract val preferenceXml: Int

    /** Whether the screen fills the whole display (no app bar). */
    open val isFullScreen: Boolean get() = false

    /** The app bar of the layout, if it has one. */
    val appBar: AppBarLayout? get() = findViewById(R.id.appBar)

    private var fragment: SettingsFragment? = null

    /** The loaded preferences (null until they are). */
    val preferences: PreferenceFragmentCompat? get() = fragment

    /** Fills in the preferences once they are loaded. */
    open fun setupPreferences() {}

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        val containerId = container?.id ?: return
        val existing = supportFragmentManager.findFragmentById(containerId) as? SettingsFragment
        fragment = existing ?: SettingsFragment().also {
            supportFragmentManager.beginTransaction().replace(containerId, it).commitNow()
        }
    }

    /** The preference whose key is the string [keyRes]. */
    fun preference(keyRes: Int): Preference? = fragment?.findPreference(getString(keyRes))

    /** The preference of [keyRes], titled [titleRes]. */
    fun preferenceWithTitle(keyRes: Int, titleRes: Int): Preference? =
        preference(keyRes)?.also { it.setTitle(titleRes) }

    fun preferenceWithTitleText(keyRes: Int, title: CharSequence?): Preference? =
        preference(keyRes)?.also { it.title = title }

    /** Runs [action] when [preference] is tapped. */
    fun onClick(preference: Preference?, action: () -> Unit) {
        preference?.setOnPreferenceClickListener { action(); true }
    }

    /** Loads the owning activity's preference XML and lets it set the preferences up. */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val host = activity as? ToolbarPreferenceActivity ?: return
            setPreferencesFromResource(host.preferenceXml, rootKey)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val host = activity as? ToolbarPreferenceActivity ?: return
            host.fragment = this
            host.setupPreferences()
        }
    }
}
