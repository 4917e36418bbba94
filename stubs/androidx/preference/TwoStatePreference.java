// Stand-in for androidx.preference (TwoStatePreference): an on/off preference toggled by a click and stored as a
// boolean once the change listener agrees.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public abstract class TwoStatePreference extends Preference {
    private boolean checked;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    Object onGetDefaultValue(Context context, AttributeSet attrs, int index) {
        return PreferenceManager.bool(context, attrs, index, false);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // The value is written and listeners are notified on every call here, even when it is
        // unchanged; androidx skips both when the value is already set to the same state.
        this.checked = checked;
        if (canPersist()) getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        notifyChanged();
    }

    @Override
    void onAttached() {
        if (!canPersist()) return;
        if (getSharedPreferences().contains(getKey())) checked = getSharedPreferences().getBoolean(getKey(), false);
        else if (defaultValue != null) setChecked((Boolean) defaultValue);
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) setChecked(newValue);
    }
}
