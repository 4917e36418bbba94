/*
 * Injects a SettingsActivity from its generated component once the context becomes available: the
 * constructor adds a listener that calls inject(), and injected keeps it to a single run.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ToolbarPreferenceActivity;

public abstract class Hilt_SettingsActivity extends ToolbarPreferenceActivity {
  public boolean injected = false;

  /**
   * No injection happens here; it waits for the context listener.
   */
  public Hilt_SettingsActivity() {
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
      ((SettingsActivityComponent) generatedComponent()).inject((SettingsActivity) this);
    }
  }
}
