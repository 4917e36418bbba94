// Stand-in for dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories (Hilt): no Hilt view models exist
// in this build, so the activity's own default factory is used as it is.
package dagger.hilt.android.internal.lifecycle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

public final class DefaultViewModelFactories {
  private DefaultViewModelFactories() {}

  public static ViewModelProvider.Factory getActivityFactory(ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
    return delegateFactory;
  }
}
