// Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services tasks); the code's x4.h_2.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
