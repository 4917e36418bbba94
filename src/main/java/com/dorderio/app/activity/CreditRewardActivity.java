/*
 * Hosts a single dialog screen with no toolbar: on a fresh start it shows the credit reward
 * dialog, and when a dialog reports it has closed, the activity finishes.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.dorderio.app.DialogScreen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;

import kotlin.jvm.internal.Intrinsics;

public final class CreditRewardActivity extends ContainerActivity implements DialogScreenFragment.OnDialogClosedListener {
    // The activity only hosts the reward dialog, so it closes together with it
    @Override
    public void onDialogClosed(String name, DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(name, "name");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated after the dialog was already shown,
        // so it is not shown a second time.
        if (savedInstanceState == null) {
            ToolbarActivity.showDialog(this, DialogScreen.CREDIT_REWARD, false, 2, null);
        }
    }

    @Override
    public ContainerActivity.ToolbarMode getToolbarMode() {
        return ContainerActivity.ToolbarMode.NO_TOOLBAR;
    }
}
