// Stand-in for Play Core's OnSuccessListener (the old com.google.android.play.core names are not served).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
