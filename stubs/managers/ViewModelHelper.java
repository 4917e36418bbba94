// Stand-in for dagger.hilt.android.internal.managers.SavedStateHandleHolder (Hilt), under the package and R8 name
// the code uses: keeps the activity's view-model creation extras; needsInit() = isInvalid(), init() = setExtras().
package managers;

import androidx.lifecycle.viewmodel.CreationExtras;

public class ViewModelHelper {
  public CreationExtras extras;

  public boolean needsInit() {
    return extras == null;
  }

  public void init(CreationExtras extras) {
    this.extras = extras;
  }
}
