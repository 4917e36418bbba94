/*
 * Injects an ExportActivity once its context exists; the constructor registers a context listener
 * that calls inject(), which injects only on the first call.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_ExportActivity<T> extends RecyclerActivity<T> {
  public boolean injected = false;

  public Hilt_ExportActivity() {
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
      // Casting this to ExportActivity throws ClassCastException unless the concrete activity is
      // one.
      injected = true;
      ((ExportActivityComponent) generatedComponent()).inject((ExportActivity) this);
    }
  }
}
