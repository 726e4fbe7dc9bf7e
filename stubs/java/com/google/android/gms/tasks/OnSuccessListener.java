/*
 * Stand-in for Google Play services' success listener of a Task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
