// Stand-in for dagger.hilt.android.internal.managers.ActivityComponentManager (Hilt), under the package and R8 name
// the code uses. Plain, no code generation: the activity's component is the one its Application hands out when the
// Application is a components.GeneratedComponentManager; otherwise it is a plain object implementing the activity's
// component interfaces (Hilt's naming: <Activity class>Component, for the class and its superclasses) whose
// inject methods do nothing, as nothing is injected in this app. viewModelHelper() is the SavedStateHandleHolder.
package managers;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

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
          component = application instanceof GeneratedComponentManager
              ? ((GeneratedComponentManager<?>) application).generatedComponent()
              : plainComponent();
        }
      }
    }
    return component;
  }

  private Object plainComponent() {
    List<Class<?>> interfaces = new ArrayList<>();
    ClassLoader loader = activity.getClass().getClassLoader();
    for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
      try {
        Class<?> component = Class.forName(c.getName() + "Component", false, loader);
        if (component.isInterface()) interfaces.add(component);
      } catch (ClassNotFoundException ignored) {
        // this class has no component of its own
      }
    }
    InvocationHandler noInjection = (proxy, method, args) -> {
      switch (method.getName()) {
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return "PlainComponent" + interfaces;
        default: return null;
      }
    };
    return Proxy.newProxyInstance(loader, interfaces.toArray(new Class<?>[0]), noInjection);
  }

  public ViewModelHelper viewModelHelper() {
    synchronized (lock) {
      if (viewModelHelper == null) viewModelHelper = new ViewModelHelper();
      return viewModelHelper;
    }
  }
}
