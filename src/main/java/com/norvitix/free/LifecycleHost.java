/*
 * Contract for the application object that receives activity lifecycle callbacks. It also holds
 * static storage for the current activity, which ActivityLifecycleHelper sets and clears.
 */
package com.norvitix.free;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public interface LifecycleHost extends Application.ActivityLifecycleCallbacks {

    void onHostReady();

    Application getApplication();

    SharedPreferences getSharedPreferences();

    Activity getCurrentActivity();

    static class ActivityRef {
        /**
         * Held weakly so that a stored activity can still be garbage collected.
         */
        static WeakReference<Activity> currentActivity;
    }
}
