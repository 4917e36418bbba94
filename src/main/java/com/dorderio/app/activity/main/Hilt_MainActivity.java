/*
 * Injects a MainActivity from its generated component once the context becomes available; the
 * constructor's listener calls inject(), which the injected flag guards so it runs once.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.DrawerActivity;

public abstract class Hilt_MainActivity extends DrawerActivity {
  public boolean injected = false;

  public Hilt_MainActivity() {
    // The listener is registered here because the activity's context is not yet attached during
    // construction.
    registerInjector();
  }

  private void registerInjector() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  public void inject() {
    if (!injected) {
      injected = true;
      ((MainActivityComponent) generatedComponent()).inject((MainActivity) this);
    }
  }
}
