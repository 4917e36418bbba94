/*
 * Injects a DesignEditorActivity through its generated component once the activity's context
 * becomes available: the constructor registers the listener that triggers inject(), and the
 * injected flag limits injection to one run.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType;

public abstract class Hilt_DesignEditorActivity extends EditorActivity {
  public boolean injected = false;

  public Hilt_DesignEditorActivity(EditorTopBarActionType[] topBarActions) {
    super(topBarActions);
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
      // The flag is set before injecting, so any later listener call does nothing.
      injected = true;
      ((DesignEditorActivityComponent) generatedComponent()).inject((DesignEditorActivity) this);
    }
  }
}
