// Stand-in for dagger.hilt.internal.GeneratedComponentManagerHolder (Hilt), under the package name the code imports:
// an Android class that holds the manager of its component.
package components;

public interface GeneratedComponentManagerHolder extends GeneratedComponentManager<Object> {
  GeneratedComponentManager<?> componentManager();
}
