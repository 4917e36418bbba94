// Stand-in for com.google.android.gms.pay.PayClient (Google Pay / Wallet passes); the code's t4.c_2. There is no
// Google Wallet on this host: availability reports NOT_ELIGIBLE and saving a pass fails (IllegalStateException).
package com.google.android.gms.pay;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PayClient {
    public static final class RequestType {
        public static final int SAVE_PASSES = 2;
    }

    public static final class PayApiAvailabilityStatus {
        public static final int AVAILABLE = 0;
        public static final int NOT_ELIGIBLE = 2;
    }

    PayClient() {}

    public Task<Integer> getPayApiAvailabilityStatus(int requestType) {
        return Tasks.forResult(PayApiAvailabilityStatus.NOT_ELIGIBLE);
    }

    public void savePassesJwt(String jwt, Activity activity, int requestCode) {
        throw new IllegalStateException("Google Wallet is not available");
    }
}
