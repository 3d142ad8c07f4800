/*
 * Static helpers that a LifecycleHost hands its activity callbacks to. They track the most
 * recently resumed activity in the shared weak reference
 * LifecycleHost.ActivityRef.currentActivity. registerLifecycleCallbacks must run before any
 * callback arrives; handleActivityResumed then sets the reference, and handleActivityDestroyed
 * clears it when the destroyed activity is the current one. Other helpers open the app's private
 * preferences and turn XOR-encoded bytes into strings.
 */
package com.norvitix.free;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleHelper {

    /**
     * Returns null before any activity has been resumed, after the current one was destroyed, or
     * once the garbage collector has cleared the weak reference.
     */
    static public Activity getCurrentActivity(LifecycleHost host) {
        if (LifecycleHost.ActivityRef.currentActivity != null) {
            return LifecycleHost.ActivityRef.currentActivity.get();
        }
        return null;
    }

    public static SharedPreferences getPreferences(LifecycleHost host) {
        return host.getApplication().getSharedPreferences(decodeString(new byte[]{}, 115), Application.MODE_PRIVATE);
    }

    public static void handleActivityCreated(LifecycleHost host, Activity activity, Bundle savedInstanceState) {
    }

    public static void handleActivityStarted(LifecycleHost host, Activity activity) {
    }

    public static void handleActivityDestroyed(LifecycleHost host, Activity activity) {
        // Compares against the host's current activity, so the reference is cleared only when the
        // destroyed activity is the one last resumed; destroying an older activity in the back
        // stack leaves it in place.
        if (activity.equals(host.getCurrentActivity())) {
            LifecycleHost.ActivityRef.currentActivity = null;
        }
    }

    public static void handleActivityResumed(LifecycleHost host, Activity activity) {
        LifecycleHost.ActivityRef.currentActivity = new WeakReference<>(activity);
    }

    public static void handleActivitySaveInstanceState(LifecycleHost host, Activity activity, Bundle outState) {
    }

    public static void handleActivityPaused(LifecycleHost host, Activity activity) {
    }

    public static void handleActivityStopped(LifecycleHost host, Activity activity) {
    }

    public static void registerLifecycleCallbacks(LifecycleHost host) {
        Application application = host.getApplication();
        // The host itself is the callbacks object, so each registration adds one more delivery of
        // every lifecycle event.
        application.registerActivityLifecycleCallbacks(host);
    }

    /**
     * Changes the caller's array in place, XORing each byte with the low byte of keyByte, then
     * builds the string with the platform default charset.
     */
    public static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }
}
