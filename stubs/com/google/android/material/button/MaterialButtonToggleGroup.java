// Stand-in for Material Components (MaterialButtonToggleGroup, OnButtonCheckedListener): a horizontal row of
// buttons of which one at a time is checked (by check(id) or a click); children without an id get one;
// listeners hear each button checked or unchecked.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialButtonToggleGroup extends LinearLayout {
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final List<OnButtonCheckedListener> listeners = new ArrayList<>();
    private int checkedId = View.NO_ID;

    public MaterialButtonToggleGroup(Context context) {
        this(context, null);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
        if (!(child instanceof MaterialButton)) child.setOnClickListener(v -> check(v.getId()));
        mark(child, child.getId() == checkedId);
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    public int getCheckedButtonId() {
        return checkedId;
    }

    public void check(int id) {
        // At most one button is ever checked here, while the library's group allows several unless
        // single selection is on, and there a click on the checked button unchecks it unless
        // selection is required.
        if (id == checkedId) return;
        int previous = checkedId;
        checkedId = findViewById(id) != null ? id : View.NO_ID;
        if (previous != View.NO_ID) {
            mark(findViewById(previous), false);
            for (OnButtonCheckedListener l : new ArrayList<>(listeners)) l.onButtonChecked(this, previous, false);
        }
        if (checkedId != View.NO_ID) {
            mark(findViewById(checkedId), true);
            for (OnButtonCheckedListener l : new ArrayList<>(listeners)) l.onButtonChecked(this, checkedId, true);
        }
    }

    private static void mark(View button, boolean checked) {
        if (button == null) return;
        if (button instanceof Checkable) ((Checkable) button).setChecked(checked);
        button.setSelected(checked);
    }
}
