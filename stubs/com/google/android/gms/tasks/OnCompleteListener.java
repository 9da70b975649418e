/*
 * Stand-in for Google Play services' task listener, which this host lacks (see Task).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
