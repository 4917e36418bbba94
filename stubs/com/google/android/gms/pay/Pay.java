// Stand-in for com.google.android.gms.pay.Pay (Google Pay / Wallet passes); the code's t4.b_2: gives the PayClient.
package com.google.android.gms.pay;

import android.app.Activity;

public final class Pay {
    private Pay() {}

    public static PayClient getClient(Activity activity) {
        return new PayClient();
    }
}
