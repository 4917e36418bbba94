// Stand-in for Material Components (TextInputLayout): a vertical LinearLayout around an EditText; it gives the
// field its hint (android:hint or setHint), start and end icons (start tinted), an error line below, and an
// "n / max" character counter when the counter is enabled.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private EditText editText;
    private CharSequence hint;
    private Drawable startIcon;
    private ColorStateList startIconTint;
    private Drawable endIcon;
    private TextView errorView;
    private TextView counterView;
    private boolean counterEnabled;
    private int counterMaxLength = -1;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null) {
            int res = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
            hint = res != 0 ? context.getResources().getText(res) : attrs.getAttributeValue(ANDROID, "hint");
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A second EditText is silently skipped; the library throws IllegalArgumentException
        // because it allows only one.
        if (editText != null || !(child instanceof EditText)) return;
        editText = (EditText) child;
        // The hint stays in the EditText as ordinary hint text; the library moves it into a
        // floating label above the field and takes the EditText's own hint when the layout has
        // none, which this stub does not do.
        if (hint != null) editText.setHint(hint);
        showStartIcon();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter();
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) editText.setHint(hint);
    }

    public void setStartIconDrawable(int resId) {
        startIcon = resId != 0 ? getContext().getDrawable(resId) : null;
        showStartIcon();
    }

    public Drawable getStartIconDrawable() {
        return startIcon;
    }

    public void setStartIconDrawable(Drawable drawable) {
        startIcon = drawable;
        showStartIcon();
    }

    public void setStartIconTintList(ColorStateList tint) {
        startIconTint = tint;
        showStartIcon();
    }

    public void setEndIconDrawable(int resId) {
        endIcon = resId != 0 ? getContext().getDrawable(resId) : null;
        showStartIcon();
    }

    private void showStartIcon() {
        if (editText == null) return;
        Drawable icon = startIcon != null ? startIcon.mutate() : null;
        if (icon != null) icon.setTintList(startIconTint);
        Drawable[] current = editText.getCompoundDrawablesRelative();
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, current[1], endIcon, current[3]);
    }

    public CharSequence getError() {
        return errorView != null && errorView.getVisibility() == VISIBLE ? errorView.getText() : null;
    }

    public void setError(CharSequence error) {
        if (error == null || error.length() == 0) {
            if (errorView != null) errorView.setVisibility(GONE);
            return;
        }
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(Color.RED);
            addView(errorView, indexOfChild(counterView) >= 0 ? indexOfChild(counterView) : getChildCount());
        }
        errorView.setText(error);
        errorView.setVisibility(VISIBLE);
    }

    public boolean isCounterEnabled() {
        return counterEnabled;
    }

    public void setCounterEnabled(boolean enabled) {
        counterEnabled = enabled;
        if (enabled && counterView == null) {
            counterView = new TextView(getContext());
            counterView.setGravity(Gravity.END);
            addView(counterView);
        }
        if (counterView != null) counterView.setVisibility(enabled ? VISIBLE : GONE);
        updateCounter();
    }

    public int getCounterMaxLength() {
        return counterMaxLength;
    }

    public void setCounterMaxLength(int maxLength) {
        counterMaxLength = maxLength;
        updateCounter();
    }

    private void updateCounter() {
        if (counterView == null || !counterEnabled) return;
        int length = editText != null ? editText.length() : 0;
        counterView.setText(counterMaxLength > 0 ? length + " / " + counterMaxLength : String.valueOf(length));
        counterView.setTextColor(counterMaxLength > 0 && length > counterMaxLength ? Color.RED : Color.GRAY);
    }
}
