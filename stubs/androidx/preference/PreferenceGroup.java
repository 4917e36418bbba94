// Stand-in for androidx.preference (PreferenceGroup): a preference holding child preferences.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    private final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        if (children.contains(preference)) return true;
        if (preference.parent != null) preference.parent.removePreference(preference);
        children.add(preference);
        preference.parent = this;
        if (preferenceManager != null) preferenceManager.attach(preference);
        notifyChanged();
        return true;
    }

    public boolean removePreference(Preference preference) {
        if (!children.remove(preference)) return false;
        preference.parent = null;
        notifyChanged();
        return true;
    }

    public int getPreferenceCount() {
        return children.size();
    }

    public Preference getPreference(int index) {
        return children.get(index);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        // A null key gives null here, unlike androidx, which throws IllegalArgumentException.
        if (key == null) return null;
        if (key.toString().equals(getKey())) return (T) this;
        for (Preference p : children) {
            if (p instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) p).findPreference(key);
                if (found != null) return (T) found;
            } else if (key.toString().equals(p.getKey())) {
                return (T) p;
            }
        }
        return null;
    }
}
