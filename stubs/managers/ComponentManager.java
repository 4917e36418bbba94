// Stand-in for dagger.hilt.android.internal.managers.ActivityComponentManager (Hilt), under the package and R8 name
// the code uses. Plain, no code generation: the activity's component is the one its Application (a
// components.GeneratedComponentManager) hands out; viewModelHelper() is the activity's SavedStateHandleHolder.
package managers;

import android.app.Activity;
import android.app.Application;

import components.GeneratedComponentManager;

public class ComponentManager implements GeneratedComponentManager<Object> {
  private final Activity activity;
  private final Object lock = new Object();
  private volatile Object component;
  private ViewModelHelper viewModelHelper;

  public ComponentManager(Activity activity) {
    this.activity = activity;
  }

  @Override
  public Object generatedComponent() {
    if (component == null) {
      synchronized (lock) {
        if (component == null) {
          Application application = activity.getApplication();
          if (!(application instanceof GeneratedComponentManager)) {
            throw new IllegalStateException("Hilt Activity must be attached to an Application that is a "
                + "GeneratedComponentManager. Found: " + (application == null ? null : application.getClass()));
          }
          component = ((GeneratedComponentManager<?>) application).generatedComponent();
        }
      }
    }
    return component;
  }

  public ViewModelHelper viewModelHelper() {
    synchronized (lock) {
      if (viewModelHelper == null) viewModelHelper = new ViewModelHelper();
      return viewModelHelper;
    }
  }
}
