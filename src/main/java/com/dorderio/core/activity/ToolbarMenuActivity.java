package com.dorderio.core.activity;

import android.view.Menu;

/**
 * Inflates the toolbar's options menu. Declared in Java so that activities may override
 * onCreateOptionsMenu taking the menu as nullable or not (the app's screens do both).
 */
public abstract class ToolbarMenuActivity extends Hilt_ToolbarActivity {
    /** The menu resource to inflate (0: none). */
    protected int optionsMenuRes() { return 0; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int res = optionsMenuRes();
        if (res != 0 && menu != null) getMenuInflater().inflate(res, menu);
        return super.onCreateOptionsMenu(menu) || res != 0;
    }
}
