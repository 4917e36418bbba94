// Stand-in for dagger.hilt.internal.GeneratedComponentManager (Hilt), under the package name the code imports:
// something that owns a (generated) component, e.g. the Application that Hilt activities take theirs from.
package components;

public interface GeneratedComponentManager<T> {
  T generatedComponent();
}
