/*
 * Base activity that lazily builds one ComponentManager per instance and injects a ToolbarActivity
 * from its generated component once the context is available. In onCreate it sets up view model
 * creation extras when the application is a GeneratedComponentManager, and onDestroy clears them
 * again. Its default view model factory is wrapped by Hilt's DefaultViewModelFactories.
 */
package com.dorderio.core.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import components.GeneratedComponentManager;
import components.GeneratedComponentManagerHolder;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import managers.ComponentManager;
import managers.ViewModelHelper;

public abstract class Hilt_ToolbarActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the unlocked null check in componentManager() sees a fully published manager.
   */
  public volatile ComponentManager componentManager;

  public final Object componentLock = new Object();

  public ViewModelHelper viewModelHelper;

  public boolean injected = false;

  public Hilt_ToolbarActivity() {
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
  public final ComponentManager componentManager() {
    // Double-checked locking: the first check skips the lock once the manager is built, and the
    // second stops two threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Overridable factory, called at most once by componentManager().
   */
  public ComponentManager createComponentManager() {
    return new ComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /**
   * Runs at most once per instance and needs this to be a ToolbarActivity.
   */
  public void inject() {
    if (!injected) {
      injected = true;
      ((ToolbarActivityComponent) generatedComponent()).inject((ToolbarActivity) this);
    }
  }

  @Override
  @CallSuper
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViewModelExtras();
  }

  /**
   * Skipped when the application is not a GeneratedComponentManager, which leaves viewModelHelper
   * null; onDestroy checks for that case.
   */
  public final void initViewModelExtras() {
    if (getApplication() instanceof GeneratedComponentManager) {
      viewModelHelper = componentManager().viewModelHelper();
      if (viewModelHelper.needsInit()) {
        viewModelHelper.init(getDefaultViewModelCreationExtras());
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (viewModelHelper != null) {
      // Drops the extras reference when the activity is destroyed.
      viewModelHelper.extras = null;
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  public Hilt_ToolbarActivity(int contentLayoutId) {
    super(contentLayoutId);
    registerInjector();
  }
}
