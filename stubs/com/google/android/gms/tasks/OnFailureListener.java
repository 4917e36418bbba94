// Stand-in for com.google.android.gms.tasks.OnFailureListener (Google Play services tasks); the code's x4.g_2.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
