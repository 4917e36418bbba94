/*
 * Injects a FormatSelectionActivity once the activity context is available, through a listener
 * registered in the constructor; inject() casts the generated component and this instance and runs
 * only once per activity.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_FormatSelectionActivity<T> extends RecyclerActivity<T> {
  public boolean injected = false;

  public Hilt_FormatSelectionActivity() {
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
      // Setting the flag first makes repeat calls no-ops.
      injected = true;
      ((FormatSelectionActivityComponent) generatedComponent()).inject((FormatSelectionActivity) this);
    }
  }
}
