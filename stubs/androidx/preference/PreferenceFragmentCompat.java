// Stand-in for androidx.preference (PreferenceFragmentCompat): a Fragment that inflates preference XML through
// PreferenceManager and shows the hierarchy as a list (category headers, title/summary rows, a switch for on/off
// preferences); a tap runs the preference's click (list dialog, toggle, click listener).
package androidx.preference;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceManager preferenceManager;
    private ListView listView;
    private final List<Preference> rows = new ArrayList<>();
    private final RowsAdapter adapter = new RowsAdapter();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(requireContext());
        preferenceManager.onChanged = this::refresh;
        // rootKey is always null here, whereas androidx passes the root key taken from the
        // fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hierarchy is shown in a ListView built in code, where androidx shows it in a
        // RecyclerView.
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> rows.get(position).performClick());
        refresh();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        preferenceManager.setPreferenceScreen(screen);
    }

    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceScreen inflated = preferenceManager.inflate(preferencesResId);
        if (key != null) {
            Preference root = inflated.findPreference(key);
            if (!(root instanceof PreferenceScreen)) throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            inflated = (PreferenceScreen) root;
        }
        setPreferenceScreen(inflated);
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    private void refresh() {
        // Any change, even one summary, rebuilds every row here; androidx's adapter updates only
        // the item that changed.
        rows.clear();
        PreferenceScreen screen = preferenceManager.getPreferenceScreen();
        if (screen != null) flatten(screen);
        adapter.notifyDataSetChanged();
    }

    private void flatten(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            rows.add(p);
            if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen)) flatten((PreferenceGroup) p);
        }
    }

    private final class RowsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            Preference p = rows.get(position);
            return p.isEnabled() && !(p instanceof PreferenceCategory);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Preference p = rows.get(position);
            Context c = parent.getContext();
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, c.getResources().getDisplayMetrics());
            if (p instanceof PreferenceCategory) {
                TextView header = new TextView(c);
                header.setPadding(pad, pad, pad, pad / 2);
                header.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
                header.setText(p.getTitle());
                return header;
            }
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(c);
            title.setId(android.R.id.title);
            title.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            title.setText(p.getTitle());
            texts.addView(title);
            // A ListPreference without a summary shows its selected entry here; androidx does so
            // only with a summary provider such as the simple one.
            CharSequence summaryText = p instanceof ListPreference && p.getSummary() == null ? ((ListPreference) p).getEntry() : p.getSummary();
            if (summaryText != null) {
                TextView summary = new TextView(c);
                summary.setId(android.R.id.summary);
                summary.setText(summaryText);
                texts.addView(summary);
            }
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (p instanceof TwoStatePreference) {
                Switch widget = new Switch(c);
                widget.setChecked(((TwoStatePreference) p).isChecked());
                widget.setClickable(false);
                widget.setFocusable(false);
                row.addView(widget);
            }
            row.setEnabled(p.isEnabled());
            title.setEnabled(p.isEnabled());
            return row;
        }
    }
}
