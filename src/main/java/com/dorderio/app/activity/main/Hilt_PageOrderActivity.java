/*
 * Injects a PageOrderActivity through its generated component after the context becomes available;
 * the constructor registers the triggering listener, and the injected flag limits injection to one
 * run per instance.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_PageOrderActivity extends ContainerActivity {
  public boolean injected = false;

  public Hilt_PageOrderActivity() {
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
      // The flag is set before injecting, so re-entry skips it.
      injected = true;
      ((PageOrderActivityComponent) generatedComponent()).inject((PageOrderActivity) this);
    }
  }
}
