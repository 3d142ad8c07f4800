/*
 * Receives a referrer broadcast, stores the referrer under ReferrerHost.referrerKey if none is
 * stored yet, and reports it to App.onReferrerReceived. The broadcast does nothing when the
 * application is not an App, when the referrer is empty, or when a referrer is already saved.
 */
package com.norvitix.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class ReferrerReceiver extends BroadcastReceiver {

    static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getApplicationContext() instanceof App) {
            App app = (App) context.getApplicationContext();
            String referrer = intent.getStringExtra(decodeString(new byte[]{}, 44));
            if (!TextUtils.isEmpty(referrer)) {
                SharedPreferences preferences = app.getSharedPreferences();
                // The first stored referrer wins: this receiver does not overwrite one saved by
                // InstallReferrerCallback, and fetchReferrer checks the same key before looking
                // one up.
                if (!preferences.contains(ReferrerHost.referrerKey)) {
                    preferences.edit().putString(ReferrerHost.referrerKey, referrer).apply();
                    app.onReferrerReceived(referrer);
                }
            }
        }
    }
}
