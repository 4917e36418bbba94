// Stand-in for com.facebook.CallbackManager (Facebook SDK): routes activity results to the callbacks registered
// for a request code (LoginManager registers its own).
package com.facebook;

import android.content.Intent;
import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface ActivityResultCallback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() {}

        public static CallbackManager create() { return new Impl(); }
    }

    final class Impl implements CallbackManager {
        private final Map<Integer, ActivityResultCallback> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, ActivityResultCallback callback) {
            callbacks.put(requestCode, callback);
        }

        public void unregisterCallback(int requestCode) {
            callbacks.remove(requestCode);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ActivityResultCallback callback = callbacks.get(requestCode);
            // An unregistered request code gives false here, whereas the SDK's implementation then
            // falls back to its static callbacks.
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
