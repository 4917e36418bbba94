/*
 * Shows the schedule-post upsell screen. The upgrade button is registered under a test key and
 * starts the upgrade flow when clicked, the description text is replaced when Pinterest is
 * supported, and the result of request 1122 is passed back to the caller before the screen
 * finishes. Views are looked up through a lazily created id-to-view map.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.myPosts;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.view.Button;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.menus.R;

public final class UnlockSchedulerActivity extends ToolbarActivity {
    public HashMap hm;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1122 is handled: its result code becomes this activity's result, and other
        // requests leave the screen open.
        if (requestCode == 1122) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(com.dorderio.menus.R.string.schedule_post);
    }

    @Override
    public void onCreateView(Bundle bundle) {
        TestKey key = myPosts.button.startAFreeTrial.INSTANCE;
        int bUpgrade = R.id.bUpgrade;
        key.set((Button) findViewCached(bUpgrade));
        // Without Pinterest support, the description keeps the text from the layout.
        if (App.PINTEREST.isSupported()) {
            TextView tvDescription = (com.dorderio.core.view.TextView) findViewCached(R.id.tvDescription);
            Intrinsics.checkNotNullExpressionValue(tvDescription, "tvDescription");
            Intrinsics.checkParameterIsNotNull(tvDescription, "receiver$0");
            tvDescription.setText(com.dorderio.menus.R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc);
        }
        ((Button) findViewCached(bUpgrade)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UtilsKt.startUpgrade(UnlockSchedulerActivity.this, "Unlock scheduler", false, false, 4);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return com.dorderio.menus.R.layout.activity_unlock_scheduler;
    }

    /**
     * A stored null reads back as a miss, so an absent id is searched again on each call.
     */
    public View findViewCached(int id) {
        if (this.hm == null) {
            this.hm = new HashMap();
        }
        View view = (View) this.hm.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.hm.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
