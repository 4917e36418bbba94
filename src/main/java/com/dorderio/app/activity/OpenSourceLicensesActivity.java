/*
 * Shows the open source licenses screen, taking its title from the ABOUT_LIBRARIES_TITLE extra and
 * handing all of the launching intent's extras to the screen fragment as its arguments.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

import kotlin.jvm.internal.Intrinsics;

public final class OpenSourceLicensesActivity extends ContainerActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without that extra the title is null.
        String stringExtra = getIntent().getStringExtra("ABOUT_LIBRARIES_TITLE");
        setTitle(stringExtra);
        ScreenFragment screenFragmentCreate = Screen.OPEN_SOURCE_LICENSES.create();
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        screenFragmentCreate.setArguments(intent.getExtras());
        ContainerActivity.showFragment(this, screenFragmentCreate, null, false, 6, null);
    }
}
