// Stand-in for Google Play services' Tasks API (plain stand-in).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
