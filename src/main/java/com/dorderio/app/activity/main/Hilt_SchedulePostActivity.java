/*
 * Injects a SchedulePostActivity once its context is available; the constructor registers a
 * listener that calls inject(), and the injected flag makes every call after the first do nothing.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_SchedulePostActivity<T> extends RecyclerActivity<T> {
  public boolean injected = false;

  public Hilt_SchedulePostActivity() {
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
    // The cast needs the concrete activity to be a SchedulePostActivity.
    if (!injected) {
      injected = true;
      ((SchedulePostActivityComponent) generatedComponent()).inject((SchedulePostActivity) this);
    }
  }
}
