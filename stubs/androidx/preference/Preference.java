// Stand-in for androidx.preference (Preference): one settings row (title, summary, enabled) read from preference
// XML, stored under its key in the default SharedPreferences; clicks and value changes go to its listeners.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

public class Preference {
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    private final Context context;
    private String key;
    private CharSequence title;
    private CharSequence summary;
    private boolean enabled = true;
    Object defaultValue;
    PreferenceManager preferenceManager;
    PreferenceGroup parent;
    private OnPreferenceChangeListener changeListener;
    private OnPreferenceClickListener clickListener;

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            switch (attrs.getAttributeName(i)) {
                case "key": key = PreferenceManager.string(context, attrs, i); break;
                case "title": title = PreferenceManager.text(context, attrs, i); break;
                case "summary": summary = PreferenceManager.text(context, attrs, i); break;
                case "enabled": enabled = PreferenceManager.bool(context, attrs, i, true); break;
                case "defaultValue": defaultValue = onGetDefaultValue(context, attrs, i); break;
            }
        }
    }

    /** The android:defaultValue attribute as this kind of preference stores it. */
    Object onGetDefaultValue(Context context, AttributeSet attrs, int index) {
        // The base class hands back the raw attribute string here, whereas androidx's
        // Preference.onGetDefaultValue returns null.
        return PreferenceManager.string(context, attrs, index);
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    public void setTitle(int titleResId) {
        setTitle(context.getText(titleResId));
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setSummary(int summaryResId) {
        setSummary(context.getText(summaryResId));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public SharedPreferences getSharedPreferences() {
        return preferenceManager == null ? null : preferenceManager.getSharedPreferences();
    }

    /** Asks the change listener; true means the new value may be stored. */
    boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    void performClick() {
        if (!enabled) return;
        // The click listener runs before onClick here, and a true result skips onClick; androidx
        // calls onClick first and then the listener.
        if (clickListener != null && clickListener.onPreferenceClick(this)) return;
        onClick();
    }

    protected void onClick() {}

    /** Called when attached to a PreferenceManager: reads the stored value, or stores the default one. */
    void onAttached() {}

    boolean canPersist() {
        // The persistent attribute is never read, so any attached preference with a key is stored;
        // androidx also requires isPersistent().
        return preferenceManager != null && key != null;
    }

    protected void notifyChanged() {
        if (preferenceManager != null) preferenceManager.notifyChanged();
    }
}
