/*
 * Injects an EditProfileActivity from its generated component once the context is available: the
 * constructor registers a listener that calls inject(), and the injected flag keeps injection to a
 * single run.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ToolbarActivity;

public abstract class Hilt_EditProfileActivity extends ToolbarActivity {
  public boolean injected = false;

  public Hilt_EditProfileActivity() {
    registerInjector();
  }

  @Override
  public void inject() {
    // Repeated calls return at once.
    if (!injected) {
      injected = true;
      ((EditProfileActivityComponent) generatedComponent()).inject((EditProfileActivity) this);
    }
  }

  public final void registerInjector() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }
}
