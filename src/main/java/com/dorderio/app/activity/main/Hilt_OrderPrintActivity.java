/*
 * Injects an OrderPrintActivity once the activity context exists: a listener added in the
 * constructor calls inject(), which uses the generated component and sets injected so it runs only
 * once.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ToolbarActivity;

public abstract class Hilt_OrderPrintActivity extends ToolbarActivity {
  public boolean injected = false;

  public Hilt_OrderPrintActivity() {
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
    // Later calls skip injection.
    if (!injected) {
      injected = true;
      ((OrderPrintActivityComponent) generatedComponent()).inject((OrderPrintActivity) this);
    }
  }
}
