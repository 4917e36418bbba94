// Stand-in for Material Components (MaterialButton): a checkable Button; inside a MaterialButtonToggleGroup a
// click checks it.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

public class MaterialButton extends Button implements Checkable {
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private boolean checked;

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // Any call changes the state here, while the library's MaterialButton ignores setChecked
        // unless the button is checkable and enabled.
        if (this.checked == checked) return;
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /** Shows the drawable [resId] at the start of the label. */
    public void setIconResource(int resId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(resId == 0 ? null : getContext().getDrawable(resId), null, null, null);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return checked ? mergeDrawableStates(state, CHECKED) : state;
    }

    @Override
    public boolean performClick() {
        if (getParent() instanceof MaterialButtonToggleGroup) ((MaterialButtonToggleGroup) getParent()).check(getId());
        return super.performClick();
    }
}
