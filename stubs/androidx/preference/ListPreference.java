// Stand-in for androidx.preference (ListPreference): picks one of its entries in an AlertDialog and stores the
// matching entry value (as a String) once the change listener agrees.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

public class ListPreference extends Preference {
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context) {
        this(context, null);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            switch (attrs.getAttributeName(i)) {
                case "entries": entries = PreferenceManager.textArray(context, attrs, i); break;
                case "entryValues": entryValues = PreferenceManager.textArray(context, attrs, i); break;
            }
        }
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        notifyChanged();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (canPersist()) getSharedPreferences().edit().putString(getKey(), value).apply();
        notifyChanged();
    }

    CharSequence getEntry() {
        int i = findIndexOfValue(value);
        return i >= 0 && entries != null && i < entries.length ? entries[i] : null;
    }

    private int findIndexOfValue(String value) {
        if (value == null || entryValues == null) return -1;
        for (int i = entryValues.length - 1; i >= 0; i--)
            if (value.equals(entryValues[i].toString())) return i;
        return -1;
    }

    @Override
    void onAttached() {
        if (!canPersist()) return;
        if (getSharedPreferences().contains(getKey())) value = getSharedPreferences().getString(getKey(), null);
        else if (defaultValue != null) setValue((String) defaultValue);
    }

    @Override
    protected void onClick() {
        if (entries == null || entryValues == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, findIndexOfValue(value), (dialog, which) -> {
                    String newValue = entryValues[which].toString();
                    if (callChangeListener(newValue)) setValue(newValue);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
